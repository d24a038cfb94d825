// Stand-in for the Stripe Terminal SDK (a card reader device and payment service that no registry serves here).
// Only the members the app calls. The phone is the one reader found; connecting asks the app's
// ConnectionTokenProvider for a token, and a payment intent is retrieved, collected and confirmed. No money moves.
package com.stripe.stripeterminal

import android.app.Application
import android.content.Context
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.CollectPaymentIntentConfiguration
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderSupportResult
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel

class Terminal private constructor(private val tokenProvider: ConnectionTokenProvider) {
    var connectionStatus = ConnectionStatus.NOT_CONNECTED
        private set

    /**
     * Only the device type decides here and config is ignored, whereas the real SDK also checks
     * the phone itself, such as NFC and Android version.
     */
    fun supportsReadersOfType(deviceType: DeviceType, config: DiscoveryConfiguration): ReaderSupportResult =
        ReaderSupportResult(
            deviceType == DeviceType.TAP_TO_PAY_DEVICE,
            TerminalException(TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_DEVICE, "Only the phone's own reader is supported."),
        )

    /** Finds the phone itself as the one reader, then ends the discovery. */
    fun discoverReaders(config: DiscoveryConfiguration, listener: DiscoveryListener, callback: Callback): Cancelable {
        val scan = object : Cancelable {
            override fun cancel(callback: Callback) = callback.onSuccess()
        }
        // This stub ignores config, including its simulated flag, and reports one fixed reader at
        // once, unlike the real SDK, which checks the device first.
        listener.onUpdateDiscoveredReaders(listOf(Reader(DeviceType.TAP_TO_PAY_DEVICE, "this-phone")))
        callback.onSuccess()
        return scan
    }

    /** Connects once the app's provider hands over a connection token; a failed token fails the connect. */
    fun connectReader(reader: Reader, config: ConnectionConfiguration, callback: ReaderCallback) {
        connectionStatus = ConnectionStatus.CONNECTING
        tokenProvider.fetchConnectionToken(object : ConnectionTokenCallback {
            override fun onSuccess(token: String) {
                connectionStatus = if (token.isBlank()) ConnectionStatus.NOT_CONNECTED else ConnectionStatus.CONNECTED
                if (token.isBlank()) callback.onFailure(TerminalException(TerminalErrorCode.CONNECTION_TOKEN_FAILED, "Empty connection token."))
                else callback.onSuccess(reader)
            }

            override fun onFailure(e: ConnectionTokenException) {
                connectionStatus = ConnectionStatus.NOT_CONNECTED
                callback.onFailure(TerminalException(TerminalErrorCode.CONNECTION_TOKEN_FAILED, e.message ?: ""))
            }
        })
    }

    /**
     * No call reaches Stripe: any secret containing "_secret_" gives an intent whose id is the
     * part before it.
     */
    fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) {
        if (!clientSecret.contains("_secret_")) {
            callback.onFailure(TerminalException(TerminalErrorCode.INVALID_CLIENT_SECRET, "No such payment intent."))
        } else {
            callback.onSuccess(PaymentIntent(clientSecret.substringBefore("_secret_"), clientSecret, "requires_payment_method"))
        }
    }

    /**
     * Config is ignored and no card is read, unlike the real SDK.
     */
    fun collectPaymentMethod(intent: PaymentIntent, callback: PaymentIntentCallback, config: CollectPaymentIntentConfiguration) =
        advance(intent, "requires_payment_method", "requires_confirmation", callback)

    /**
     * Only the status string changes; the real SDK submits the payment to Stripe.
     */
    fun confirmPaymentIntent(intent: PaymentIntent, callback: PaymentIntentCallback) =
        advance(intent, "requires_confirmation", "succeeded", callback)

    private fun advance(intent: PaymentIntent, from: String, to: String, callback: PaymentIntentCallback) {
        when {
            connectionStatus != ConnectionStatus.CONNECTED ->
                callback.onFailure(TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected."))
            intent.status != from ->
                callback.onFailure(TerminalException(TerminalErrorCode.UNEXPECTED_INTENT_STATE, "The payment intent is ${intent.status}."))
            else -> callback.onSuccess(intent.copy(status = to))
        }
    }

    companion object {
        private var instance: Terminal? = null

        @JvmStatic
        fun init(context: Context, logLevel: LogLevel, provider: ConnectionTokenProvider, listener: TerminalListener, offlineListener: Any?) {
            instance = Terminal(provider)
        }

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        @JvmStatic
        fun getInstance(): Terminal = instance ?: throw IllegalStateException("Terminal.init was not called.")
    }
}

/** Stand-in: the SDK's hook into Application.onCreate; the stand-in has nothing to set up. */
object TerminalApplicationDelegate {
    @JvmStatic
    fun onCreate(application: Application) {}
}
