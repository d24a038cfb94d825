/*
 * Exercises register work through the UI: product editing, an owner sign-in forced by a refused
 * token, building a ticket, cash sales and receipts, the sales list and closing the shift. Each
 * test starts from atTill and checks amounts in the on-screen form, such as 32,50 kr.
 */
package services.aida.terminal

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterJobsTest : AppHarness() {
    /**
     * Waits up to ten seconds for every node with this text to vanish, unlike a one-off
     * assertDoesNotExist, so a removal that lands later is still caught.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun theOwnerAddsEditsAndDeletesAProduct() {
        atTill(owner = true)
        tap("Products")
        waitFor("No products yet.")
        tap("Save product")
        waitFor("Enter a product name and a price.")
        type("Name", "Kanelsnegl")
        type("Price, kr.", "32,50")
        type("Category, optional", "Bagværk")
        tap("0%")
        tap("Save product")
        waitFor("32,50 kr. · 0% VAT")
        tap("Edit")
        node("Update product").assertExists()
        // The price field now holds 32,50, so that text finds the field; 35 is shown back as
        // 35,00.
        compose.onNodeWithText("32,50").performTextReplacement("35")
        tap("Update product")
        waitFor("35,00 kr. · 0% VAT")
        // Proves the edit replaced the row instead of adding a second one.
        gone("32,50 kr. · 0% VAT")
        tap("Delete")
        waitFor("No products yet.")
    }

    @Test
    fun aRefusedOwnerTokenAsksForTheOwnerOnceAndSavesAfterSignIn() {
        // Stored before the till opens, so the owner call is refused. After the owner signs in,
        // the product shows without a second tap on save.
        prefs.edit().putString("ownerToken", "expired").commit()
        atTill()
        tap("Products")
        waitFor("No products yet.")
        type("Name", "Kanelsnegl")
        type("Price, kr.", "30")
        tap("Save product")
        waitFor("Sign in as the owner to go on")
        type("Owner email", "kaffebar@example.com")
        type("Owner password", "secret1")
        tap("Sign in as owner")
        waitFor("30,00 kr. · incl. 25% VAT")
    }

    @Test
    fun theTicketMergesTilesAddsCustomAmountsAndRemovesLines() {
        atTill(made = seedProducts())
        tap("Kaffe")
        tap("Kaffe")
        waitFor("2 × Kaffe")
        type("Amount, kr.", "abc")
        tap("Add amount")
        waitFor("Enter a price for the custom amount.")
        compose.onNodeWithText("abc").performTextReplacement("12,50")
        type("Name, optional", "Kage")
        tap("Add amount")
        waitFor("1 × Kage")
        // The payable in the header and the ticket's total.
        compose.onAllNodes(hasText("62,50 kr.")).assertCountEquals(2)
        // The first Remove drops the Kaffe pair, leaving 12,50 as the line, the payable and the
        // total: three matches. Before that, 2 × 25,00 + 12,50 gave 62,50.
        compose.onAllNodes(hasText("Remove"))[0].performScrollTo().performClick()
        gone("2 × Kaffe")
        compose.onAllNodes(hasText("12,50 kr.")).assertCountEquals(3)
    }

    @Test
    fun aCashSaleShowsTheReceiptAndEmptiesTheTicket() {
        atTill(made = seedProducts())
        tap("Cash")
        waitFor("Add something to the ticket first.")
        tap("Kaffe")
        tap("Te")
        tap("Cash")
        waitFor("Receipt 1")
        // Receipt lines use a plain x, unlike the ticket's ×, and exactly one node may hold this
        // line.
        val receipt = compose.onAllNodes(hasText("1 x Kaffe", substring = true)).fetchSemanticsNodes()
        assertEquals(1, receipt.size)
        // Kaffe 25,00 plus Te 20,00.
        waitFor("45,00 kr.")
        tap("New sale")
        waitFor("The ticket is empty.")
    }

    @Test
    fun theSalesTabListsRecentSalesAndOpensOne() {
        atTill(made = seedProducts())
        tap("Kaffe")
        tap("Cash")
        waitFor("New sale")
        tap("New sale")
        tap("Te")
        tap("Te")
        tap("Cash")
        waitFor("Receipt 2")
        tap("Sales")
        waitFor("Receipt 1")
        node("Receipt 2").assertExists()
        // Receipt 1 is one Kaffe; Receipt 2 is two Te at 20,00 each.
        node("25,00 kr.").assertExists()
        node("40,00 kr.").assertExists()
        tap("Receipt 1")
        waitFor("1 x Kaffe")
    }

    @Test
    fun closingTheShiftShowsTheZReport() {
        atTill(made = seedProducts())
        tap("Kaffe")
        tap("Cash")
        waitFor("New sale")
        tap("New sale")
        tap("Account")
        type("Counted cash", "lots")
        tap("Close shift")
        waitFor("Enter the counted cash.")
        compose.onNodeWithText("lots").performTextReplacement("30")
        tap("Close shift")
        // One 25,00 cash sale was expected; 30 counted gives counted minus expected, 5,00.
        waitFor("Sales 1")
        waitFor("Cash expected 25,00 kr.")
        waitFor("Counted 30,00 kr.")
        waitFor("Difference 5,00 kr.")
    }
}
