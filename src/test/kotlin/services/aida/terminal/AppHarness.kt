/*
 * Runs MainActivity on Robolectric against a fresh AidaApiStub for each test and drives it as a
 * user would, by tapping and typing on nodes found by their visible text. Setup starts the stub
 * and passes its URL to the app through the aida.api.base property, and teardown closes the
 * activity before stopping the stub. The helpers seed businesses and products straight through
 * AidaApi and read and write the app's preferences to set up or check stored tokens.
 */
package services.aida.terminal

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import aidafi.api.AidaApiStub
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** The app as a user meets it: MainActivity against the API stand-in, driven by taps and typing. */
abstract class AppHarness {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var server: AidaApiStub
    var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Subclasses override these flags to start the stub with card payments or loyalty turned on.
     */
    open val cardsActive = false
    open val loyaltyActive = false
    val app get() = ApplicationProvider.getApplicationContext<Application>()
    val prefs get() = app.getSharedPreferences("aida", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        // The stub starts before each test and its URL goes out through a system property, so the
        // activity reads it when launched.
        server = AidaApiStub(cardsActive = cardsActive, loyaltyActive = loyaltyActive).start()
        System.setProperty("aida.api.base", server.baseUrl)
    }

    @After
    fun stopServer() {
        // The activity closes first, so it is no longer running when the stub stops.
        scenario?.close()
        server.stop()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** The node showing [text], scrolled into view where it sits in a scrolling page. */
    fun node(text: String): SemanticsNodeInteraction =
        compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }
    /**
     * tap and type act on the single node showing that text, and fail if none or several match.
     */
    fun tap(text: String) { node(text).performClick() }
    fun type(label: String, value: String) { node(label).performTextInput(value) }

    /** Waits until [text] shows (a part of a text counts), for answers that come from the server. */
    fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until a text that is exactly [text] shows. */
    fun waitForExact(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** A business made straight through the stand-in, as the owner would from elsewhere. */
    fun business(name: String = "Kaffebar", pin: String = "1234"): JSONObject = AidaApi(server.baseUrl).post(
        "signup",
        JSONObject().put("businessName", name).put("ownerName", "Ada").put("email", "$name@example.com".lowercase())
            .put("password", "secret1").put("pin", pin).put("currency", "DKK"),
    )

    /** The business's catalog as the owner keeps it, seeded straight through the stand-in. */
    fun seedProducts(made: JSONObject = business()): JSONObject {
        // The token in the sign-up response is used as the owner's token for the product calls.
        val owner = made.getString("token")
        val api = AidaApi(server.baseUrl)
        // Prices are in minor units, so 2500 and 2000 are the product prices, and both products
        // carry the 25% VAT rate.
        api.post("products", JSONObject().put("name", "Kaffe").put("priceMinor", 2500).put("vatRateBps", 2500), owner)
        api.post("products", JSONObject().put("name", "Te").put("priceMinor", 2000).put("vatRateBps", 2500), owner)
        return made
    }

    /** Stands in for Stripe having verified the business: its card payments are active. */
    fun cardsOn(made: JSONObject): JSONObject = made.also { server.businesses[it.getString("cafe")]!!.cardPaymentsStatus = "active" }

    /** Signs in at the Lock screen with the business code and PIN. */
    fun signIn(code: String, pin: String = "1234") {
        type("Business code", code)
        type("PIN", pin)
        tap("Sign in")
    }

    /** A new business, signed in at the till with setup finished; with [owner], the owner is signed in too. */
    fun atTill(owner: Boolean = false, made: JSONObject = business()): String {
        val code = made.getString("cafe")
        // The owner token is written before launch so that the app finds it when it starts.
        if (owner) prefs.edit().putString("ownerToken", made.getString("token")).commit()
        launch()
        signIn(code)
        // Sign-in leads to the products screen first, so the harness taps through to the till
        // before returning.
        waitFor("Go to the till")
        tap("Go to the till")
        waitFor("Custom amount")
        return code
    }
}
