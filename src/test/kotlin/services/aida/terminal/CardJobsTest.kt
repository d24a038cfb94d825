/*
 * Drives the till UI under Robolectric through card setup and Tap to Pay, using helpers inherited
 * from AppHarness to sign in, tap and wait on text. The card-setup tests reach into the onboarding
 * WebView, read the HTML it was given and call its JavaScript bridge directly. The Tap to Pay
 * tests fake the NFC hardware and answer the permission prompt by hand. Some tests change the
 * server's business record mid-test and then check that the screen shows the new state after
 * navigating.
 */
package services.aida.terminal

import android.Manifest
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class CardJobsTest : AppHarness() {
    /**
     * Compared as a set with what the activity asks for, so their order does not matter; also
     * granted in bulk where a test wants no prompt.
     */
    private val readerPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
    )

    /** The phone's NFC: present and on, or missing. */
    private fun nfc(present: Boolean) {
        // Sets the package feature and the shadow adapter together so that checks by either route
        // agree.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, present)
        ShadowNfcAdapter.setNfcHardwareExists(present)
        if (present) shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
    }

    private fun webView(): WebView {
        var found: WebView? = null
        // Polls for up to ten seconds, searching depth first from the decor view, so the first
        // WebView in child order wins. On timeout waitUntil throws, so the non-null assertion
        // below is reached only once a WebView was found.
        compose.waitUntil(10_000) {
            fun search(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g ->
                (0 until g.childCount).firstNotNullOfOrNull { search(g.getChildAt(it)) }
            }
            scenario!!.onActivity { found = search(it.window.decorView) }
            found != null
        }
        return found!!
    }

    @Test
    fun cardSetupOpensTheOnboardingPageAndItsBridgeAnswersThePage() {
        val code = atTill(owner = true)
        tap("Account")
        tap("Set up card payments")
        val web = shadowOf(webView())
        val page = web.lastLoadDataWithBaseURL.data
        assertTrue(page.contains("var publishableKey = \"pk_test_stub_$code\";"))
        assertTrue(Regex("var firstSecret = \"accs_\\w+_secret_\\w+\";").containsMatchIn(page))
        val bridge = web.getJavascriptInterface("AidaConnect") as ConnectBridge
        bridge.requestSecret()
        // Nothing on screen changes, so the main looper is run here to deliver the answer.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            web.lastEvaluatedJavascript.orEmpty().contains("__resolveSecret(\"accs_")
        }
        // Takes the text between the first (" and ") of the last evaluated script, which is the
        // secret sent through the bridge, and requires that it appears nowhere in the page, so the
        // bridge gave a new secret rather than the first one.
        assertFalse(page.contains(web.lastEvaluatedJavascript.substringAfter("(\"").substringBefore("\")")))

        // Changed before onExit, so the account screen reads active when the test goes back.
        server.businesses[code]!!.cardPaymentsStatus = "active"
        bridge.onExit()
        tap("Back")
        waitForExact("active")
        node("Set up card payments").assertDoesNotExist()
    }

    @Test
    fun tapToPaySetupAsksForTheReaderPermissionsAndTurnsOn() {
        nfc(true)
        atTill(owner = true, made = cardsOn(business()))
        tap("Account")
        tap("Tap to Pay")
        tap("Enable Tap to Pay")
        scenario!!.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(readerPermissions.toSet(), asked.requestedPermissions.toSet())
            // Robolectric records the request but gives no answer, so the test delivers an
            // all-denied result itself to reach the refusal message.
            activity.onRequestPermissionsResult(
                asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
        }
        waitFor("Allow location so this phone can take cards. Cash still works.")
        shadowOf(app).grantPermissions(*readerPermissions)
        tap("Enable Tap to Pay")
        waitFor("Tap to Pay is on.")
        tap("Turn on NFC")
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun tapToPaySetupWithCardsNotActiveOpensCardSetupAndComesBack() {
        shadowOf(app).grantPermissions(*readerPermissions)
        nfc(true)
        atTill(owner = true)
        tap("Account")
        tap("Tap to Pay")
        node("Verify the business").assertExists()
        tap("Enable Tap to Pay")
        webView()
        tap("Back")
        node("Enable Tap to Pay").assertExists()
    }

    @Test
    fun aTapToPaySaleRunsThroughThePhoneReaderToTheReceipt() {
        nfc(true)
        atTill(made = cardsOn(seedProducts()))
        tap("Kaffe")
        tap("Tap to Pay")
        waitFor("Receipt 1")
        waitFor("Total 25,00 kr.\nCard")
        tap("New sale")
        waitFor("The ticket is empty.")
    }

    @Test
    fun withoutNfcTheTicketStaysAndCashStillWorks() {
        nfc(false)
        atTill(made = cardsOn(seedProducts()))
        tap("Kaffe")
        tap("Tap to Pay")
        waitFor("This phone has no NFC, so tap to pay is unavailable. Cash still works.")
        node("1 × Kaffe").assertExists()
        tap("Cash")
        waitFor("Cash 25,00 kr.")
    }

    @Test
    fun withCardsNotActiveTheTillOffersCashOnly() {
        atTill(made = seedProducts())
        tap("Kaffe")
        node("Tap to Pay").assertDoesNotExist()
        node("Cash works now. Cards stay off until this setup is finished.").assertExists()
    }
}
