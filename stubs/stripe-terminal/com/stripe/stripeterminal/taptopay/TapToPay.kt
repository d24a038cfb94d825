// Stand-in for the Stripe Terminal SDK's Tap to Pay process check (see Terminal.kt).
package com.stripe.stripeterminal.taptopay

import android.app.Application

object TapToPay {
    /** True in the separate process the SDK runs Tap to Pay in, named after the app's with a ":stripetaptopay" suffix. */
    @JvmStatic
    fun isInTapToPayProcess(): Boolean = Application.getProcessName().orEmpty().endsWith(":stripetaptopay")
}
