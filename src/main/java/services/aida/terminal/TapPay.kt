package services.aida.terminal

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.CollectPaymentIntentConfiguration
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TapUseCase
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import java.io.File

/**
 * Tap to Pay on Android (Stripe Terminal), reporting through Result callbacks.
 */
class TapPay(private val context: Context, private val connectionSecret: () -> String) {

    /**
     * Only the interface defaults; reader events are not acted on.
     */
    private val readerListener = object : TapToPayReaderListener {}

    /**
     * Initialise the Terminal SDK and connect the phone reader. Call once before [collect].
     *
     * A failure means **Tap to Pay is not available on this device** — cash still works.
     *
     * Checks, in order:
     *  1. LOCAL, on the phone itself: debuggable build or developer options on, no NFC, or the
     *     phone looks rooted.
     *  2. `supportsReadersOfType` for the tap-to-pay device type.
     * Then discovers the phone reader and connects to the first one found.
     */
    fun ensureReady(locationId: String, done: (Result<Unit>) -> Unit) {
        // Always run on the main thread; re-post when called from elsewhere.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { ensureReady(locationId, done) }
            return
        }

        // Local checks come before SDK init, so a blocked phone never initialises Terminal.
        localBlock()?.let {
            done(Result.failure(TapUnavailable(it)))
            return
        }

        try {
            // Only a TerminalException becomes a failure here; any other exception propagates to
            // the caller.
            initIfNeeded()
        } catch (e: TerminalException) {
            done(Result.failure(e))
            return
        }
        val terminal = Terminal.getInstance()
        // An existing connection counts as ready, so repeat calls skip discovery.
        if (terminal.connectionStatus == ConnectionStatus.CONNECTED) {
            done(Result.success(Unit))
            return
        }

        // The same configuration is used for the support check and the discovery, so both ask
        // about the same reader type.
        val config = DiscoveryConfiguration.TapToPayDiscoveryConfiguration(false)
        val support = terminal.supportsReadersOfType(
            DeviceType.TAP_TO_PAY_DEVICE,
            config
        )
        if (!support.isSupported) {
            done(Result.failure(TapUnavailable(explain(support.error))))
            return
        }

        // Guards done so it is called only once: the reader list can update repeatedly, and the
        // discovery callback still fires after the scan is cancelled. Once set, only connect
        // reports the result.
        var readerTaken = false
        // The ?. on discovery covers a reader list that arrives before discoverReaders has returned
        // the handle.
        var discovery: Cancelable? = null
        discovery = terminal.discoverReaders(
            config,
            object : DiscoveryListener {
                override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
                    if (readerTaken || readers.isEmpty()) return
                    readerTaken = true
                    // Stop the scan as soon as a reader appears, then connect. Cancel failures are ignored.
                    discovery?.cancel(object : Callback {
                        override fun onSuccess() {}
                        override fun onFailure(e: TerminalException) {}
                    })
                    connect(readers[0], locationId, done)
                }
            },
            object : Callback {
                // Discovery finished. If a reader was taken, connect reports instead, so this
                // stays silent.
                override fun onSuccess() {
                    // Discovery ended without a reader being picked up.
                    if (!readerTaken) done(
                        Result.failure(TapUnavailable("This phone did not become a card reader. Cash still works."))
                    )
                }

                override fun onFailure(e: TerminalException) {
                    if (!readerTaken) done(Result.failure(e))
                }
            }
        )
    }

    /**
     * Run a Tap to Pay collection for the payment intent behind [clientSecret]: retrieve it,
     * collect the payment method (no tipping), then confirm it.
     */
    fun collect(clientSecret: String, done: (Result<Unit>) -> Unit) {
        // Always run on the main thread; re-post when called from elsewhere.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { collect(clientSecret, done) }
            return
        }
        val terminal = Terminal.getInstance()
        terminal.retrievePaymentIntent(
            clientSecret,
            object : PaymentIntentCallback {
                override fun onSuccess(paymentIntent: PaymentIntent) {
                    // Tipping is skipped, so the amount on the intent is what is collected.
                    val config = CollectPaymentIntentConfiguration.Builder()
                        .skipTipping(true).build()
                    terminal.collectPaymentMethod(
                        paymentIntent,
                        object : PaymentIntentCallback {
                            override fun onSuccess(collected: PaymentIntent) {
                                // Confirm uses the intent returned by collect. A failure at any
                                // stage ends the chain, so done gets exactly one result.
                                terminal.confirmPaymentIntent(collected, object : PaymentIntentCallback {
                                    override fun onSuccess(confirmed: PaymentIntent) { done(Result.success(Unit)) }
                                    override fun onFailure(e: TerminalException) { done(Result.failure(e)) }
                                })
                            }

                            override fun onFailure(e: TerminalException) { done(Result.failure(e)) }
                        },
                        config
                    )
                }

                override fun onFailure(e: TerminalException) { done(Result.failure(e)) }
            }
        )
    }

    /** Connect the reader for the location, then hand the result to [done]. */
    private fun connect(reader: Reader, locationId: String, done: (Result<Unit>) -> Unit) {
        val config = ConnectionConfiguration.TapToPayConnectionConfiguration(
            TapUseCase.Pay(locationId),
            true,
            readerListener
        )
        Terminal.getInstance().connectReader(
            reader,
            config,
            object : ReaderCallback {
                override fun onSuccess(reader: Reader) = done(Result.success(Unit))
                override fun onFailure(e: TerminalException) = done(Result.failure(e))
            }
        )
    }

    /** Initialise the shared Terminal instance once, with the connection-token provider. */
    private fun initIfNeeded() {
        // Terminal is process-wide, so later TapPay instances reuse the first provider and its
        // connectionSecret.
        if (Terminal.isInitialized()) return
        val provider = object : ConnectionTokenProvider {
            override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
                // connectionSecret runs on its own thread, so a slow lookup does not hold up the
                // SDK's thread. Any exception it throws becomes a ConnectionTokenException, with a
                // default message when it has none.
                Thread {
                    try {
                        callback.onSuccess(connectionSecret())
                    } catch (e: Exception) {
                        callback.onFailure(
                            ConnectionTokenException(e.message ?: "The card reader could not connect.", e)
                        )
                    }
                }.start()
            }
        }
        Terminal.init(
            context.applicationContext,
            LogLevel.ERROR,
            provider,
            object : TerminalListener {},
            null
        )
    }

    /**
     * Local NFC check: a message when the phone has no NFC or NFC is turned off, otherwise null.
     */
    fun nfcProblem(): String? {
        // Unlike localBlock, this also reports NFC that is present but switched off.
        val hasNfc = context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
        val adapter = if (hasNfc) NfcAdapter.getDefaultAdapter(context) else null
        if (!hasNfc || adapter == null) {
            return "This phone has no NFC, so tap to pay is unavailable. Cash still works."
        }
        if (!adapter.isEnabled) {
            return "Turn NFC on, then try tap to pay again. Cash still works."
        }
        return null
    }

    /**
     * Local checks that run with no network: a debuggable build or developer options on,
     * no NFC, or common root markers. Returns the message to show, or null when none applies.
     */
    private fun localBlock(): String? {
        val notProduction = "Turn off Developer options on this phone, then try tap to pay again. Cash still works."
        val noNfc = "This phone has no NFC, so tap to pay is unavailable. Cash still works."

        // Developer options on, or a debuggable build.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 || developerOptionsOn()) {
            return notProduction
        }

        // No NFC hardware means tap to pay can never work here.
        val hasNfc = context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
        val adapter = if (hasNfc) NfcAdapter.getDefaultAdapter(context) else null
        // NFC switched off does not block here; nfcProblem reports that case separately.
        if (!hasNfc || adapter == null) return noNfc

        // Common root/tamper markers.
        if (looksModified()) return "This phone looks modified, so tap to pay is unavailable. Cash still works."

        // NFC present and the phone looks stock.
        return null
    }

    /**
     * An unset setting reads as 0 and a failed read counts as off, so neither blocks tap to pay.
     */
    private fun developerOptionsOn(): Boolean = try {
        Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            0
        ) == 1
    } catch (_: Exception) {
        false
    }

    private fun looksModified(): Boolean {
        // Only these three fixed su paths are checked; a file at any one of them blocks tap to
        // pay.
        val rootPaths = arrayOf("/system/bin/su", "/system/xbin/su", "/sbin/su")
        return rootPaths.any { File(it).exists() }
    }
}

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
