/*
 * Covers till features beyond plain sales: payment links, the loyalty stamp card and picking up
 * changes made on the server after sign-in. The tests check both the screen and the server's
 * stored records, and also change those records directly.
 */
package services.aida.terminal

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TillExtrasTest : AppHarness() {
    @Test
    fun aPaymentLinkIsMadeForAnOpenAmountOrTheTicketAndCanBeCopiedAndShared() {
        val code = atTill(made = seedProducts())
        tap("Send a payment link")
        tap("Send link")
        waitFor("Enter an amount and a short description.")
        type("Link amount", "99")
        type("Description", "Catering")
        type("Customer email, optional", "kunde@example.com")
        type("Expires in hours, optional", "48")
        tap("Send link")
        waitFor("Pay 99,00 kr.")
        // The first link is for an open amount; 99 kr. is stored as 9900.
        val open = server.businesses[code]!!.payLinks.single()
        assertEquals(listOf(9900, "Catering", "kunde@example.com"), listOf(open.amountMinor, open.description, open.customerEmail))
        // Expiry minus now must lie between 169200 and 172800 seconds (47 and 48 hours), which
        // leaves room for time passing during the test.
        assertTrue(open.expiresAt.epochSecond - System.currentTimeMillis() / 1000 in 47 * 3600L..48 * 3600L)

        // With a ticket line and no amount typed, the link takes the ticket total, 25,00.
        tap("Kaffe")
        tap("Send link")
        waitFor("Pay 25,00 kr.")
        val url = "http://127.0.0.1:${server.port}/pay/${server.businesses[code]!!.payLinks.last().id}"
        node(url).assertExists()
        tap("Copy")
        waitFor("Link copied.")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(url, clip.getItemAt(0).text)
        tap("Share")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share starts a chooser whose wrapped intent carries the link as its text.
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun loyaltyEnrolsWithConsentStampsSalesAndTakesAReward() {
        val made = seedProducts()
        val code = made.getString("cafe")
        server.setLoyaltyActive(code, true)
        atTill(made = made)
        val members = server.businesses[code]!!.members
        waitFor("Phone number")
        type("Phone number", "+45 12 34 56 78")
        tap("Enrol")
        waitFor("The customer has to agree before the phone number is stored.")
        // Refused without consent, and nothing is stored.
        assertTrue(members.isEmpty())
        compose.onNode(isToggleable()).performScrollTo().performClick()
        tap("Enrol")
        waitFor("0 of 5 stamps")
        node("•••• 5678").assertExists()
        tap("Kaffe")
        tap("Cash")
        waitFor("Receipt 1")
        assertEquals(1, members.single().stamps)
        tap("New sale")
        // After the sale the till has forgotten the customer.
        node("Look up").assertExists()

        // Set on the server to make the reward due. The lookup number has no plus or spaces, yet
        // it finds the same member.
        members.single().stamps = 5
        type("Phone number", "4512345678")
        tap("Look up")
        waitFor("5 of 5 stamps")
        tap("Kaffe")
        tap("Te")
        type("Amount, kr.", "100")
        tap("Add amount")
        // 25,00 + 20,00 + 100,00 = 145,00, and the 50,00 reward brings the payable and the total
        // to 95,00.
        tap("Use reward")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("95,00 kr.")).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasText("145,00 kr.")).assertCountEquals(1)
        tap("Cash")
        waitFor("Loyalty reward  -50,00 kr.")
        waitFor("Total 95,00 kr.")
        assertEquals(0, members.single().stamps)
    }

    @Test
    fun theTillAndSettingsReadTheBusinessAgain() {
        val made = business()
        val code = atTill(made = made)
        // Adds a product with the owner token through the API, bypassing the till.
        AidaApi(server.baseUrl).post(
            "products", JSONObject().put("name", "Kanelsnegl").put("priceMinor", 3200).put("vatRateBps", 2500), made.getString("token"),
        )
        server.businesses[code]!!.cardPaymentsStatus = "active"
        server.setLoyaltyActive(code, true)
        tap("Account")
        waitForExact("active")
        tap("Charge")
        waitFor("Kanelsnegl")
        waitFor("Phone number")
        // With cards now active, Tap to Pay is hidden on the empty ticket and appears after a line
        // is added.
        node("Tap to Pay").assertDoesNotExist()
        tap("Kanelsnegl")
        node("Tap to Pay").assertExists()
    }
}
