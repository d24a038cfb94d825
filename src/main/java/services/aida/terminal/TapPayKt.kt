package services.aida.terminal

import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException

/**
 * Returns the plain message and the SDK's own errorMessage. The detail is an empty string, never
 * null, when it is blank or repeats the plain text.
 */
fun explainTap(error: Throwable): Pair<String, String> {
    val plain = explain(error)
    val detail = (error as? TerminalException)?.errorMessage
        ?.takeIf { it.isNotBlank() && it != plain }
    return plain to (detail ?: "")
}

internal fun explain(error: Throwable): String {
    // A TapUnavailable carries the message to show. Other errors that are not a TerminalException
    // have no code and fall through to the generic message.
    if (error is TapUnavailable && !error.message.isNullOrBlank()) return error.message!!
    return when ((error as? TerminalException)?.errorCode) {
        TerminalErrorCode.TAP_TO_PAY_INSECURE_ENVIRONMENT,
        TerminalErrorCode.TAP_TO_PAY_DEVICE_TAMPERED ->
            "This phone looks modified, so tap to pay is unavailable. Cash still works."
        TerminalErrorCode.TAP_TO_PAY_NFC_DISABLED ->
            "Turn NFC on, then try tap to pay again. Cash still works."
        TerminalErrorCode.TAP_TO_PAY_DEBUG_NOT_SUPPORTED ->
            "Turn off Developer options on this phone, then try tap to pay again. Cash still works."
        TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_DEVICE,
        TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_ANDROID_VERSION,
        TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_PROCESSOR ->
            "This phone cannot take tap to pay. Cash still works."
        TerminalErrorCode.FEATURE_NOT_ENABLED_ON_ACCOUNT ->
            "Tap to pay is not switched on for this account yet. Cash still works."
        // Same wording as the fallback, so a cancel and an unknown failure read alike.
        TerminalErrorCode.CANCELED -> "The card was not taken. Cash still works."
        else -> "The card was not taken. Cash still works."
    }
}
