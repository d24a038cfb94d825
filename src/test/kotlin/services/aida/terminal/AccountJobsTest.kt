/*
 * Exercises account flows end to end on Robolectric against the API stub: signing up, staff
 * sign-in with a wrong PIN, restoring or refusing a saved session, starting with no network, the
 * owner gate, signing out and the bottom tabs. Each test drives MainActivity through AppHarness by
 * visible text and then checks both the screen and the stored preferences.
 */
package services.aida.terminal

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppHarness() {
    @Test
    fun signUpLeadsToProductsWithTheNewBusinessCodeAndTheOwnerSignedIn() {
        launch()
        tap("New business? Sign up")
        waitFor("Basic")
        type("Business name", "Bageriet")
        type("Your name", "Ada")
        type("Email", "ada@bageriet.dk")
        type("Password", "secret1")
        type("Till PIN", "4321")
        type("City", "Aarhus")
        tap("Create business")
        waitFor("Your business code")
        // After sign-up the business code is stored in preferences, and the screen must show that
        // same code.
        val code = prefs.getString("businessCode", null)!!
        compose.onNodeWithText(code).assertExists()
        // The owner is signed in: the product form shows, not the owner sign-in.
        node("Save product").assertExists()
        assertEquals(true, prefs.getString("ownerToken", null)?.isNotBlank())
        assertEquals(true, prefs.getString("staffToken", null)?.isNotBlank())
    }

    @Test
    fun staffSignInGoesToProductsFirstThenTheTillAndAWrongPinStaysOnLock() {
        // The sign-up response holds the business code under "cafe".
        val code = business().getString("cafe")
        launch()
        signIn(code, "9999")
        waitFor("not recognised")
        node("Business code").assertExists()
        // The PIN field is cleared first because typing adds to the text already in it.
        compose.onNodeWithText("PIN").performTextClearance()
        type("PIN", "1234")
        tap("Sign in")
        waitFor("Go to the till")
        tap("Go to the till")
        node("Custom amount").assertIsDisplayed()
        tap("Account")
        tap("Sign out")
        signIn(code)
        waitFor("Custom amount")
    }

    @Test
    fun aSavedSessionIsRestoredAndARefusedOneLocks() {
        val code = business().getString("cafe")
        val token = AidaApi(server.baseUrl).post("auth/pin", JSONObject().put("cafe", code).put("pin", "1234")).getString("token")
        // A stored token plus the setup flag for this code are expected to make the launch go
        // straight to the till.
        prefs.edit().putString("staffToken", token).putString("businessCode", code).putBoolean("setup:$code", true).commit()
        launch()
        waitFor("Custom amount")
        // The activity is closed so that the next launch starts afresh and reads the changed
        // token.
        scenario!!.close()

        // The stub refuses this token, so the app must drop it and lock.
        prefs.edit().putString("staffToken", "refused").commit()
        launch()
        waitFor("Sign in again")
        node("Business code").assertExists()
        assertNull(prefs.getString("staffToken", null))
    }

    @Test
    fun noNetworkKeepsTheTillOpenWithANote() {
        prefs.edit().putString("staffToken", "any").putString("businessCode", "shop").commit()
        // This overrides the base URL set in startServer, pointing the app at an address with no
        // API behind it so its calls fail.
        System.setProperty("aida.api.base", "http://127.0.0.1:9/api/v1")
        launch()
        waitFor("could not reach aidafi")
        node("Custom amount").assertExists()
    }

    @Test
    fun anOwnerOnlyActionAsksForTheOwnerAndRunsAfterSignIn() {
        // Without the owner token, Products has to go through the owner gate.
        atTill()
        tap("Products")
        waitFor("Sign in as the owner to go on")
        tap("Cancel")
        node("Custom amount").assertExists()
        tap("Products")
        type("Owner email", "kaffebar@example.com")
        type("Owner password", "wrong")
        tap("Sign in as owner")
        waitFor("not recognised")
        compose.onNodeWithText("Owner password").performTextClearance()
        type("Owner password", "secret1")
        tap("Sign in as owner")
        waitFor("Save product")
        node("Catalog").assertExists()
    }

    @Test
    fun signOutLocksAndClearsTheTicketAndTheStaffToken() {
        atTill()
        type("Amount, kr.", "20")
        tap("Add amount")
        waitFor("1 × Custom amount")
        tap("Account")
        tap("Sign out")
        node("Business code").assertExists()
        assertNull(prefs.getString("staffToken", null))
        // After signing in again the ticket must be empty, showing that sign-out also dropped the
        // ticket.
        signIn(prefs.getString("businessCode", null)!!)
        waitFor("The ticket is empty.")
    }

    @Test
    fun theBottomTabsReachEachScreen() {
        // With the owner token stored, the Products tab goes straight to the product form without
        // the gate.
        atTill(owner = true)
        tap("Sales")
        waitFor("Recent sales")
        tap("Account")
        node("Close the shift").assertExists()
        tap("Charge")
        node("Custom amount").assertExists()
        tap("Products")
        waitFor("Save product")
    }
}
