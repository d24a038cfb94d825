// Stand-in for the Stripe Terminal SDK's model classes (see Terminal.kt).
package com.stripe.stripeterminal.external.models

import com.stripe.stripeterminal.external.callable.TapToPayReaderListener

enum class ConnectionStatus { NOT_CONNECTED, CONNECTING, CONNECTED }

enum class DeviceType { TAP_TO_PAY_DEVICE }

enum class TerminalErrorCode {
    TAP_TO_PAY_INSECURE_ENVIRONMENT,
    TAP_TO_PAY_DEVICE_TAMPERED,
    TAP_TO_PAY_NFC_DISABLED,
    TAP_TO_PAY_DEBUG_NOT_SUPPORTED,
    TAP_TO_PAY_UNSUPPORTED_DEVICE,
    TAP_TO_PAY_UNSUPPORTED_ANDROID_VERSION,
    TAP_TO_PAY_UNSUPPORTED_PROCESSOR,
    FEATURE_NOT_ENABLED_ON_ACCOUNT,
    CANCELED,
    CONNECTION_TOKEN_FAILED,
    INVALID_CLIENT_SECRET,
    NOT_CONNECTED_TO_READER,
    UNEXPECTED_INTENT_STATE,
}

class TerminalException(val errorCode: TerminalErrorCode, val errorMessage: String) : Exception(errorMessage)

class ConnectionTokenException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** [error] says why the reader type would not be supported; it is read only when [isSupported] is false. */
class ReaderSupportResult(val isSupported: Boolean, val error: TerminalException)

class Reader(val deviceType: DeviceType, val serialNumber: String)

/**
 * Status is a plain string here, whereas the real SDK uses a PaymentIntentStatus enum and carries
 * amount, currency and more.
 */
data class PaymentIntent(val id: String, val clientSecret: String, val status: String)

sealed class TapUseCase {
    class Pay(val locationId: String) : TapUseCase()
}

sealed class DiscoveryConfiguration {
    class TapToPayDiscoveryConfiguration(val isSimulated: Boolean) : DiscoveryConfiguration()
}

sealed class ConnectionConfiguration {
    class TapToPayConnectionConfiguration(
        val useCase: TapUseCase,
        val autoReconnectOnUnexpectedDisconnect: Boolean,
        val listener: TapToPayReaderListener,
    ) : ConnectionConfiguration()
}

class CollectPaymentIntentConfiguration private constructor(val skipTipping: Boolean) {
    class Builder {
        private var skipTipping = false
        fun skipTipping(skip: Boolean) = apply { skipTipping = skip }
        fun build() = CollectPaymentIntentConfiguration(skipTipping)
    }
}
