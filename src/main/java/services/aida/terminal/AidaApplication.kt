package services.aida.terminal

import android.app.Application
import com.stripe.stripeterminal.TerminalApplicationDelegate
import com.stripe.stripeterminal.taptopay.TapToPay

/**
 * Application entry; initialises the Stripe Terminal SDK.
 */
class AidaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The Tap to Pay process does not initialise the terminal SDK.
        if (TapToPay.isInTapToPayProcess()) return
        // Reached only in the main app process, never in the Tap to Pay one.
        TerminalApplicationDelegate.onCreate(this)
    }
}
