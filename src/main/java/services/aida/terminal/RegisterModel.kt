/*
 * Holds the register's UI state as Compose state and drives it from server calls, sales, loyalty
 * and card setup. Most actions that talk to the server start a worker Thread, set busy, and write
 * results back through onMain, which blocks the worker until the main thread has applied them.
 * Where a finally is present it clears busy and calls done on the main thread. Tokens, business
 * code and register id live in store, and the ticket's lines are mirrored into lines. Owner-only
 * actions pass through promptOwner, which parks the action until ownerSignIn runs it. Sales build
 * their body with saleBody, add loyalty fields, post, and end in showSavedReceipt.
 */
package services.aida.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the application context is kept, so every Intent started from here needs
 * FLAG_ACTIVITY_NEW_TASK.
 */
class RegisterModel(context: Context) {
    private val appContext = context.applicationContext
    val api = AidaApi()
    val store = SessionStore(appContext)
    val ticket = Ticket()
    /**
     * TapPay gets connectionSecret as a callback, so each connection secret it asks for is fetched
     * with the current staff token; failures reach TapPay as IllegalStateException carrying a
     * user-facing message.
     */
    val tap = TapPay(appContext) { connectionSecret() }
    /**
     * Handler on the main looper that onMain posts worker-thread blocks to.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Start screen chosen from stored state alone: no staff token gives Lock, otherwise Till when
     * setup was marked done for the stored business code, else Products.
     */
    var screen by mutableStateOf(
        if (store.staffToken.isNullOrBlank()) Screen.Lock
        else if (store.setupDone(store.businessCode ?: "")) Screen.Till else Screen.Products,
    )
    /**
     * Screen the Payments screen returns to; openPayments sets it to its returnTo argument and
     * enableTap sets it to TapSetup.
     */
    var paymentsReturn by mutableStateOf(Screen.Settings)
    /**
     * Observable copy of the ticket's lines. Ticket is not Compose state, so every ticket change
     * must be followed by touchTicket or an assignment here, or the UI keeps showing the old
     * lines.
     */
    var lines by mutableStateOf(ticket.lines())
    var busy by mutableStateOf(false)
    var banner by mutableStateOf("")
    var detail by mutableStateOf("")
    var merchantName by mutableStateOf("")
    var businessCode by mutableStateOf(store.businessCode ?: "")
    var cardStatus by mutableStateOf("inactive")
    /**
     * Tap readiness is kept per business code in the store; applyBootstrapNow recomputes it
     * whenever the business code may have changed.
     */
    var tapReady by mutableStateOf(store.tapReady(store.businessCode ?: ""))
    var hasStripeAccount by mutableStateOf(false)
    var currency by mutableStateOf("DKK")
    var tapStatus by mutableStateOf("")
    var products by mutableStateOf<List<ProductRow>>(emptyList())
    var staffName by mutableStateOf("")
    /**
     * Default VAT in basis points, 2500 being 25 %. Used for custom amounts and for products whose
     * JSON has no vatRateBps.
     */
    var vatDefaultBps by mutableIntStateOf(2500)
    var receiptTitle by mutableStateOf("Receipt")
    var receiptText by mutableStateOf("")
    var recent by mutableStateOf<List<RecentSale>>(emptyList())
    var plans by mutableStateOf<List<PlanRow>>(emptyList())
    var zText by mutableStateOf("")
    var connectHtml by mutableStateOf("")
    var createdCode by mutableStateOf("")
    var payLinkUrl by mutableStateOf("")
    var payLinkSnippet by mutableStateOf("")
    var ownerSignedIn by mutableStateOf(!store.ownerToken.isNullOrBlank())
    var ownerGate by mutableStateOf(false)
    /**
     * Action waiting for the owner sign-in. promptOwner sets it, ownerSignIn takes it and clears
     * it, and askOwnerSignIn and cancelOwnerGate drop it, so a parked action runs at most once.
     */
    private var afterOwner: (() -> Unit)? = null

    var loyaltyActive by mutableStateOf(false)
    var loyaltyMemberId by mutableStateOf("")
    var loyaltyPhoneLast4 by mutableStateOf("")
    var loyaltyProgress by mutableStateOf("")
    var loyaltyCanRedeem by mutableStateOf(false)
    var loyaltyRedeem by mutableStateOf(false)
    /**
     * Reward discount in minor units from the latest loyalty quote; payableMinor subtracts it from
     * the ticket total.
     */
    var loyaltyDiscountMinor by mutableIntStateOf(0)

    val cardsActive get() = cardStatus == "active"
    /**
     * Sum of quantity times unit price over the observable lines in Int arithmetic, e.g. 2 × 2500
     * plus 1 × 1000 gives 6000.
     */
    val totalMinor: Int get() = lines.fold(0) { sum, l -> sum + l.qty * l.unitPriceMinor }
    /**
     * Clamped at zero: a total of 6000 with a 7000 discount gives 0, with 1500 it gives 4500.
     */
    val payableMinor: Int get() = (totalMinor - loyaltyDiscountMinor).coerceAtLeast(0)

    /**
     * Runs block on the main thread and returns only once it has finished. On the main thread it
     * runs inline; from a worker it posts the block and waits on latch until the finally sets
     * done, so a block that throws still releases the waiting worker. Worker code can therefore
     * rely on state written by an earlier onMain, e.g. afterOwner is set before promptOwner
     * returns. The worker is blocked meanwhile, so main-thread code must not wait on a worker that
     * is inside onMain.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() === Looper.getMainLooper()) { block(); return }
        val latch = Object()
        var done = false
        main.post { try { block() } finally { synchronized(latch) { done = true; latch.notifyAll() } } }
        // The loop re-checks done after each wake, and done is read and written only while holding
        // latch.
        synchronized(latch) { while (!done) latch.wait() }
    }

    /**
     * Sets banner and detail together on the main thread and may be called from any thread; the
     * default extra wipes any earlier detail.
     */
    fun note(message: String, extra: String = "") {
        onMain { banner = message; detail = extra }
    }

    fun clearNote() = onMain { banner = ""; detail = "" }

    private fun touchTicket() = onMain { lines = ticket.lines() }

    fun addProduct(product: ProductRow) {
        ticket.addProduct(product.id, product.name, product.priceMinor, product.vatRateBps)
        touchTicket()
        clearNote()
    }

    fun addCustom(name: String, priceText: String) {
        // A price that does not convert, or converts to zero or less, leaves the ticket unchanged
        // and shows a message; a blank name becomes Custom amount and the line takes
        // vatDefaultBps.
        val minor = kronerToMinor(priceText)
        if (minor == null || minor <= 0) return note("Enter a price for the custom amount.")
        val label = name.trim().ifBlank { "Custom amount" }
        ticket.addCustom(label, minor, vatDefaultBps)
        touchTicket()
        clearNote()
    }

    fun removeLine(index: Int) {
        // The index is handed to the ticket unchanged, so it must come from the lines list
        // currently shown.
        ticket.removeAt(index)
        touchTicket()
    }

    fun applyBootstrap(bootstrap: JSONObject?) {
        // A missing bootstrap leaves all state as it was; otherwise the fields are applied on the
        // main thread, which lets worker threads call this directly.
        if (bootstrap == null) return
        onMain { applyBootstrapNow(bootstrap) }
    }

    /**
     * Each merchant field falls back when missing or blank: the name to Business, slug and
     * currency to their current values, card status to inactive. The account flag can only switch
     * on here, never off, and currency is upper-cased, e.g. dkk becomes DKK.
     */
    private fun applyBootstrapNow(bootstrap: JSONObject) {
        val merchant = bootstrap.optJSONObject("merchant")
        merchantName = merchant?.optString("name").orEmpty().ifBlank { "Business" }
        businessCode = merchant?.optString("slug").orEmpty().ifBlank { businessCode }
        cardStatus = merchant?.optString("cardPaymentsStatus").orEmpty().ifBlank { "inactive" }
        hasStripeAccount = merchant?.optBoolean("hasStripeAccount") == true || hasStripeAccount
        currency = merchant?.optString("currency").orEmpty().ifBlank { currency }.uppercase()
        // Without a merchant object the VAT default goes back to 2500.
        vatDefaultBps = merchant?.optInt("vatDefaultBps", 2500) ?: 2500
        // Only a non-blank code is persisted, so a bootstrap without a slug keeps the stored code.
        if (businessCode.isNotBlank()) store.businessCode = businessCode
        tapReady = store.tapReady(businessCode)
        if (cardStatus == "active") clearStaleCardNote()
        products = readProducts(bootstrap, vatDefaultBps)
        val registers = bootstrap.optJSONArray("registers")
        // Only the first register is used; a missing or blank id leaves the stored register id as
        // it was.
        val reg = registers?.optJSONObject(0)?.optString("id").orEmpty()
        if (reg.isNotBlank()) store.registerId = reg
    }

    /**
     * Two passes: category ids to names first, then products, so a product may refer to a category
     * listed anywhere. Non-object entries are skipped, and a product is dropped only when it has
     * an active key set to false. Missing vatRateBps takes vatBps, and an unknown categoryId gives
     * an empty category name.
     */
    private fun readProducts(root: JSONObject, vatBps: Int): List<ProductRow> {
        val categories = root.optJSONArray("categories") ?: JSONArray()
        val names = HashMap<String, String>()
        for (i in 0 until categories.length()) {
            val c = categories.optJSONObject(i) ?: continue
            names[c.optString("id")] = c.optString("name")
        }
        val out = ArrayList<ProductRow>()
        val items = root.optJSONArray("products") ?: JSONArray()
        for (i in 0 until items.length()) {
            val p = items.optJSONObject(i) ?: continue
            if (p.has("active") && !p.optBoolean("active")) continue
            out.add(
                ProductRow(
                    id = p.optString("id"),
                    name = p.optString("name"),
                    priceMinor = p.optInt("priceMinor"),
                    vatRateBps = p.optInt("vatRateBps", vatBps),
                    categoryName = names[p.optString("categoryId")] ?: "",
                ),
            )
        }
        return out
    }

    // ---- Owner sign-in & product management (the owner token, separate from the staff PIN) ----
    // Managing the catalog or card payments needs the owner token; without it the owner
    // sign-in is asked for and the pending action runs afterwards.

    fun askOwnerSignIn() { afterOwner = null; ownerGate = true; clearNote() }
    fun cancelOwnerGate() { afterOwner = null; ownerGate = false }

    /**
     * With an owner token the action runs at once on the calling thread, which may be a worker.
     * Without one it is parked in afterOwner, replacing any action parked before, and the owner
     * gate opens with the banner cleared.
     */
    private fun promptOwner(then: () -> Unit) {
        if (!store.ownerToken.isNullOrBlank()) {
            onMain { ownerSignedIn = true }
            then()
            return
        }
        onMain {
            afterOwner = then
            ownerGate = true
            banner = ""
            detail = ""
        }
    }

    /**
     * Recognises the server's owner sign-in error by its wording. The refused owner token is
     * dropped, so promptOwner keeps the retry until the owner signs in again. It returns true when
     * the retry has been handed to promptOwner, so the caller does not also show the error.
     */
    private fun retryIfOwnerRequired(message: String, retry: () -> Unit): Boolean {
        if (!message.contains("Owner sign-in") && !message.contains("Sign in as the owner")) {
            return false
        }
        // If the token were kept, promptOwner would find it and rerun the refused request at once.
        store.ownerToken = null
        promptOwner(retry)
        return true
    }

    fun openProducts() {
        // Both the screen change and the catalog reload wait behind the owner sign-in when no
        // owner token is stored.
        promptOwner {
            screen = Screen.Products
            refreshCatalog {}
        }
    }

    fun refreshCatalog(done: () -> Unit) {
        // Without an owner token only done is called, on the calling thread. Otherwise products
        // are replaced only on an ok answer; a non-ok answer leaves them unchanged with no
        // message, and done always runs on the main thread from the finally.
        val token = store.ownerToken
        if (token.isNullOrBlank()) {
            done()
            return
        }
        Thread {
            try {
                val res = api.get("products", token)
                if (res.optBoolean("ok")) {
                    val fresh = readProducts(res, vatDefaultBps)
                    onMain { products = fresh }
                }
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain(done)
            }
        }.start()
    }

    fun saveCatalogProduct(
        id: String?,
        name: String,
        priceText: String,
        category: String,
        vatBps: Int,
        done: () -> Unit,
    ) {
        val token = store.ownerToken
        // Without an owner token the whole call, arguments included, is parked and replayed after
        // the owner signs in.
        if (token.isNullOrBlank()) {
            promptOwner { saveCatalogProduct(id, name, priceText, category, vatBps, done) }
            return
        }
        val minor = kronerToMinor(priceText)
        // Name and price are checked only after the owner check, so a parked call is validated
        // when it is replayed.
        if (name.isBlank() || minor == null || minor <= 0) {
            note("Enter a product name and a price.")
            done()
            return
        }
        // busy and the note are set on the calling thread before the worker starts. A return
        // inside the thread still passes through finally, which clears busy and calls done on the
        // main thread.
        busy = true
        clearNote()
        Thread {
            try {
                val body = JSONObject()
                    .put("name", name.trim())
                    .put("priceMinor", minor)
                    .put("vatRateBps", if (vatBps == 0) 0 else 2500)
                    .put("fastButton", true)
                    .put("trackStock", false)
                // A null or blank id is left out of the body.
                id?.takeIf { it.isNotBlank() }?.let { body.put("id", it) }
                if (category.isNotBlank()) body.put("categoryName", category.trim())
                val res = api.post("products", body, token)
                if (!res.optBoolean("ok")) {
                    val msg = res.optString("error", "The product was not saved.")
                    // An owner sign-in error parks this same call for after the sign-in and hides
                    // the message; any other error is shown as it came.
                    if (!retryIfOwnerRequired(msg) {
                            saveCatalogProduct(id, name, priceText, category, vatBps, done)
                        }
                    ) {
                        note(msg)
                    }
                } else {
                    // The catalog reload runs on its own thread, so the Saved note can appear
                    // before the new list arrives.
                    refreshCatalog {}
                    note("Saved ${name.trim()}.")
                }
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    fun deleteCatalogProduct(id: String, done: () -> Unit) {
        // Same flow as saving: parked behind the owner sign-in without a token, replayed after an
        // owner error, and followed by a catalog reload on success.
        val token = store.ownerToken
        if (token.isNullOrBlank()) {
            promptOwner { deleteCatalogProduct(id, done) }
            return
        }
        busy = true
        clearNote()
        Thread {
            try {
                val res = api.post("products/delete", JSONObject().put("id", id), token)
                if (!res.optBoolean("ok")) {
                    val msg = res.optString("error", "The product was not deleted.")
                    if (!retryIfOwnerRequired(msg) { deleteCatalogProduct(id, done) }) {
                        note(msg)
                    }
                } else {
                    refreshCatalog {}
                    note("Product deleted.")
                }
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    // Tap to Pay setup needs the owner sign-in. Cash sales never depend on this flow.
    fun openTapSetup() {
        // The TapSetup screen opens only once an owner token exists, either stored already or
        // after the owner signs in.
        promptOwner {
            screen = Screen.TapSetup
            clearNote()
        }
    }

    fun enableTap(permissionsGranted: Boolean, done: () -> Unit) {
        // Needs the staff token for the terminal location and the owner token for the account
        // session. Tap to Pay is marked ready only when the card status is active, the location
        // came back with an id, permissions were granted and tap.nfcProblem() returned null.
        // Otherwise the first failing check, in that order, decides the message: verification,
        // permissions, then the NFC problem or the location error.
        val staffToken = store.staffToken
        if (staffToken.isNullOrBlank()) {
            note("Sign in with the business PIN before Tap to Pay. Cash still works.")
            done()
            return
        }
        val ownerToken = store.ownerToken
        if (ownerToken.isNullOrBlank()) {
            promptOwner { enableTap(permissionsGranted, done) }
            return
        }
        busy = true
        clearNote()
        onMain { tapStatus = "" }
        Thread {
            try {
                val nfcProblem = tap.nfcProblem()
                // Token and card status are read again on the worker; cardNow is the fallback when
                // the account response carries no status.
                val tokenNow = store.ownerToken
                val cardNow = cardStatus
                val account = if (!tokenNow.isNullOrBlank()) {
                    api.post("owner/account-session", JSONObject(), tokenNow)
                } else {
                    null
                }
                if (account != null) {
                    val nextStatus = account.optString("cardPaymentsStatus")
                    if (nextStatus.isNotBlank()) onMain { cardStatus = nextStatus }
                    if (account.optBoolean("ok")) onMain { hasStripeAccount = true }
                }
                val loc = api.post("terminal/location", JSONObject(), staffToken)
                // The location counts only when the answer is ok and carries a non-blank id.
                val locOk = loc.optBoolean("ok") && loc.optString("locationId").isNotBlank()
                // A blank status in the response falls back to cardNow, e.g. an earlier active
                // stays active; any other non-blank status in the response makes activeStatus
                // false, whatever cardStatus was before.
                val activeStatus = (account?.optString("cardPaymentsStatus").orEmpty()
                    .ifBlank { cardNow }) == "active"
                if (activeStatus && locOk && permissionsGranted && nfcProblem == null) {
                    // The ready mark is stored under the current business code, falling back to
                    // the stored one, so tapReady can be recomputed from the store for that
                    // business.
                    store.markTapReady(businessCode.ifBlank { store.businessCode ?: "" })
                    onMain {
                        tapReady = true
                        tapStatus = "Tap to Pay is on."
                        banner = ""
                        detail = ""
                    }
                } else if (!activeStatus) {
                    val msg = "Finish verifying your business before taking cards. Cash still works."
                    // With a usable account session the embedded setup page opens with its key and
                    // client secret and returns to TapSetup afterwards.
                    if (account?.optBoolean("ok") == true) {
                        // JSONObject.quote wraps each value in double quotes and escapes it, so
                        // each placeholder is replaced by a complete string literal.
                        val html = appAssetsConnect()
                            .replace("__PK_JSON__", JSONObject.quote(account.optString("publishableKey")))
                            .replace("__SECRET_JSON__", JSONObject.quote(account.optString("clientSecret")))
                        onMain {
                            connectHtml = html
                            paymentsReturn = Screen.TapSetup
                            screen = Screen.Payments
                        }
                        note(msg)
                    } else if (!tokenNow.isNullOrBlank()) {
                        val display = account?.optString("error").orEmpty().ifBlank { msg }
                        if (!retryIfOwnerRequired(display) { enableTap(permissionsGranted, done) }) {
                            note(display)
                        }
                    } else {
                        promptOwner { enableTap(permissionsGranted, done) }
                    }
                } else if (!permissionsGranted) {
                    note("Allow location so this phone can take cards. Cash still works.")
                } else {
                    note(nfcProblem ?: loc.optString("error", "The card reader location could not be saved. Cash still works."))
                }
            } catch (_: Exception) {
                note("The card reader could not be prepared. Cash still works.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    fun finishSetup() {
        // Marking setup done for this business makes restore, signIn and the start screen choose
        // Till instead of Products.
        val code = businessCode.ifBlank { store.businessCode ?: "" }
        store.markSetupDone(code)
        screen = Screen.Till
        clearNote()
    }

    fun openNfcSettings() {
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK. If the NFC settings
        // screen cannot be started, the general wireless settings are tried, and a failure there
        // is not caught.
        val intent = Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { appContext.startActivity(intent) }.onFailure {
            appContext.startActivity(
                Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    fun restore(done: () -> Unit) {
        // Revalidates the stored staff token with a bootstrap call. A non-ok answer clears the
        // staff sign-in and returns to Lock, while a network exception keeps the token and shows
        // the Till.
        val token = store.staffToken
        if (token.isNullOrBlank()) {
            screen = Screen.Lock
            done()
            return
        }
        busy = true
        Thread {
            try {
                val res = api.get("bootstrap", token)
                if (!res.optBoolean("ok")) {
                    store.clearStaff()
                    onMain { screen = Screen.Lock }
                    note(res.optString("error", "Sign in again."))
                    return@Thread
                }
                applyBootstrap(res.optJSONObject("bootstrap"))
                // openSession reads store.registerId, so it has to follow applyBootstrap, whose
                // synchronous onMain has already stored the register from this response.
                openSession(token)
                onMain {
                    screen = if (store.setupDone(store.businessCode ?: "")) Screen.Till else Screen.Products
                }
                clearNote()
            } catch (_: Exception) {
                onMain { screen = Screen.Till }
                note("The register could not reach aidafi.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    fun signIn(code: String, pin: String, done: () -> Unit) {
        clearNote()
        busy = true
        Thread {
            try {
                // The code is sent trimmed but stored trimmed and lower-cased, e.g. Cafe1 with
                // spaces is sent as Cafe1 and stored as cafe1.
                val res = api.post("auth/pin", JSONObject().put("cafe", code.trim()).put("pin", pin.trim()))
                if (!res.optBoolean("ok")) {
                    note(res.optString("error", "That PIN is not recognised."))
                    return@Thread
                }
                val token = res.optString("token")
                store.staffToken = token
                store.businessCode = code.trim().lowercase()
                onMain { staffName = res.optJSONObject("staff")?.optString("name").orEmpty() }
                applyBootstrap(res.optJSONObject("bootstrap"))
                openSession(token)
                // The ticket is emptied so lines from an earlier sign-in do not carry over to this
                // staff member.
                ticket.clear()
                touchTicket()
                onMain { screen = if (store.setupDone(store.businessCode ?: "")) Screen.Till else Screen.Products }
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    // ---- New business sign-up ----
    // Creates the business, keeps the owner token and signs the new business in
    // at the till with the chosen PIN.

    fun loadPlans(done: () -> Unit) {
        // Any failure leaves an empty plan list; entries that are not objects are skipped, and
        // done runs on the main thread either way.
        Thread {
            try {
                val res = api.get("plans")
                val out = ArrayList<PlanRow>()
                val items = res.optJSONArray("plans") ?: JSONArray()
                for (i in 0 until items.length()) {
                    val p = items.optJSONObject(i) ?: continue
                    out.add(PlanRow(p.optString("code"), p.optString("name"), p.optBoolean("isDefault")))
                }
                onMain { plans = out }
            } catch (_: Exception) {
                onMain { plans = emptyList() }
            } finally {
                onMain(done)
            }
        }.start()
    }

    fun signUp(fields: Map<String, String>, done: () -> Unit) {
        clearNote()
        busy = true
        Thread {
            try {
                val body = JSONObject()
                // Every field, the PIN included, is trimmed and sent; country and currency default
                // to DK and DKK only when missing or blank.
                for ((key, value) in fields) body.put(key, value.trim())
                if (!body.has("country") || body.optString("country").isBlank()) body.put("country", "DK")
                if (!body.has("currency") || body.optString("currency").isBlank()) body.put("currency", "DKK")

                val res = api.post("signup", body)
                if (!res.optBoolean("ok")) {
                    note(res.optString("error", "The business was not created."))
                    return@Thread
                }
                store.ownerToken = res.optString("token")
                onMain { ownerSignedIn = true }
                // The business code comes from cafe in the response, else from the bootstrap
                // merchant slug.
                val code = res.optString("cafe").ifBlank { res.optJSONObject("bootstrap")?.optJSONObject("merchant")?.optString("slug").orEmpty() }
                onMain { createdCode = code }
                store.businessCode = code

                // Sign the new owner straight in at the shared till.
                applyBootstrap(res.optJSONObject("bootstrap"))
                // The PIN comes from the same fields map. If this sign-in fails the business and
                // owner token remain, and only the staff sign-in is missing, so the Lock screen is
                // shown.
                val pinRes = api.post("auth/pin", JSONObject().put("cafe", code).put("pin", fields["pin"].orEmpty()))
                if (pinRes.optBoolean("ok")) {
                    store.staffToken = pinRes.optString("token")
                    onMain { staffName = pinRes.optJSONObject("staff")?.optString("name").orEmpty() }
                    applyBootstrap(pinRes.optJSONObject("bootstrap"))
                    openSession(pinRes.optString("token"))
                    onMain { screen = Screen.Products }
                    note("Add a product next. Cash works before cards are on.")
                } else {
                    onMain { screen = Screen.Lock }
                    note("The business was created. Sign in with the business code and PIN.")
                }
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    // ---- Payment link ----

    fun beginPayLink() {
        // Clears the previous link, snippet and message before a new link is made.
        onMain {
            payLinkUrl = ""; payLinkSnippet = ""
            banner = ""; detail = ""
        }
    }

    // Send a payment link for what is on the till, or with nothing on it for an
    // open amount taken on this screen. It uses the staff sign-in.
    fun sendPaymentLink(expiresInHours: Int?, email: String, description: String, amountText: String, done: () -> Unit) {
        val staffToken = store.staffToken
        val registerId = store.registerId
        // Staff token and register id are both required; either missing ends the call with done
        // before busy is set.
        if (staffToken.isNullOrBlank() || registerId.isNullOrBlank()) {
            note("Sign in again before sending a payment link.")
            done()
            return
        }
        busy = true
        clearNote()
        Thread {
            try {
                // The ticket decides the body: an empty ticket sends the open amount and
                // description, a filled one sends the sale lines with their idempotency key and
                // ignores amountText and description.
                val body = if (ticket.isEmpty()) {
                    val minor = kronerToMinor(amountText)
                    if (description.isBlank() || minor == null || minor <= 0) {
                        note("Enter an amount and a short description.")
                        return@Thread
                    }
                    JSONObject().put("registerId", registerId).put("amountMinor", minor).put("description", description.trim())
                } else {
                    saleBody(registerId)
                }
                // The expiry and customer email are added only when given.
                if (expiresInHours != null) body.put("expiresInHours", expiresInHours)
                if (email.isNotBlank()) body.put("customerEmail", email.trim())
                val res = api.post("pay/links", body, staffToken)
                if (!res.optBoolean("ok")) {
                    note(res.optString("error", "The payment link was not created."))
                    return@Thread
                }
                val url = res.optString("url")
                val snippet = res.optString("snippet")
                onMain {
                    payLinkUrl = url; payLinkSnippet = snippet
                    banner = ""; detail = ""
                }
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    fun copyPayLink() {
        // Does nothing while no link has been created.
        if (payLinkUrl.isBlank()) return
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("aidafi payment link", payLinkUrl))
        note("Link copied.")
    }

    fun sharePayLink() {
        val url = payLinkUrl
        if (url.isBlank()) return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        // The chooser is what gets started, so the new-task flag goes on the chooser intent rather
        // than the inner one.
        val chooser = Intent.createChooser(intent, "Send payment link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(chooser)
    }

    // ---- Sale ----

    fun cash(done: () -> Unit) {
        // Checks run in order, empty ticket, then staff token and register id, and each failure
        // reports and calls done without starting a thread.
        if (ticket.isEmpty()) {
            note("Add something to the ticket first.")
            done()
            return
        }
        val token = store.staffToken
        val registerId = store.registerId
        if (token.isNullOrBlank() || registerId.isNullOrBlank()) {
            note("Sign in again before taking a sale.")
            done()
            return
        }
        busy = true
        clearNote()
        Thread {
            try {
                // The body is built on the worker from the ticket as it is at that moment.
                val body = saleBody(registerId)
                // loyaltyTendered may ask the server for a fresh quote and adds the loyalty fields
                // to body, so it must run before the post. The tender equals the amount due, e.g.
                // goods 6000 with a 1500 reward tender 4500.
                val tendered = loyaltyTendered(body, token)
                body.put("tenderedMinor", tendered)
                val res = api.post("sales/cash", body, token)
                if (!res.optBoolean("ok")) {
                    note(res.optString("error", "The sale was not saved."))
                    return@Thread
                }
                // The ticket is cleared only here, after an ok answer, so a refused sale keeps its
                // lines.
                showSavedReceipt(res, token)
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    fun tapToPay(done: () -> Unit) {
        // A card sale goes through stages, each stopping with its own message: terminal location,
        // readying the phone with that location, beginning the sale, collecting the card with the
        // returned client secret, then finishing. awaitTap yields a Result that explainTap turns
        // into a title and detail.
        if (!cardsActive) {
            note("Cash works now. Cards stay off until this setup is finished.")
            done()
            return
        }
        if (ticket.isEmpty()) {
            note("Add something to the ticket first.")
            done()
            return
        }
        val token = store.staffToken
        val registerId = store.registerId
        if (token.isNullOrBlank() || registerId.isNullOrBlank()) {
            note("Sign in again before taking a sale.")
            done()
            return
        }
        busy = true
        clearNote()
        // This note replaces the one clearNote just removed and stays visible while the location
        // and reader setup run.
        note("Preparing the phone for tap to pay.")
        Thread {
            try {
                val loc = api.post("terminal/location", JSONObject(), token)
                if (!loc.optBoolean("ok")) {
                    note(loc.optString("error", "The card reader location could not be saved. Cash still works."))
                    return@Thread
                }
                val locationId = loc.optString("locationId")
                val ready = awaitTap { tap.ensureReady(locationId, it) }
                if (ready.isFailure) {
                    // A failure that carries no exception is explained as TapUnavailable with an
                    // empty message.
                    val (title, det) = explainTap(ready.exceptionOrNull() ?: TapUnavailable(""))
                    note(title, det)
                    return@Thread
                }

                val body = saleBody(registerId)
                // Only the loyalty fields and the refreshed discount are used for cards; the
                // tendered amount is not sent.
                loyaltyTendered(body, token)
                val begin = api.post("sales/card/begin", body, token)
                if (!begin.optBoolean("ok")) {
                    note(begin.optString("error", "The card was not taken. Cash still works."))
                    return@Thread
                }

                note("Hold the phone out for the customer to tap.")
                val collected = awaitTap { tap.collect(begin.optString("clientSecret"), it) }
                if (collected.isFailure) {
                    val (title, det) = explainTap(collected.exceptionOrNull() ?: TapUnavailable(""))
                    note("$title If a payment was started, it stays unpaid until it expires.", det)
                    return@Thread
                }

                val finish = api.post("sales/card/finish", JSONObject().put("saleId", begin.optString("saleId")), token)
                if (!finish.optBoolean("ok")) {
                    note("The card may have been taken, but the receipt is not saved yet. Check Receipts in a moment. Cash still works.")
                    return@Thread
                }
                // While the server still waits for confirmation, the sale status is polled; the
                // paid status supplies receipt number, total and sale id, each falling back to the
                // finish response.
                if (finish.optBoolean("awaitingWebhook")) {
                    note("Waiting for the card to be confirmed.")
                    val paid = waitUntilPaid(token, finish.optString("saleId"))
                    if (paid == null) {
                        note("The card is being confirmed. The receipt appears when it clears.")
                        return@Thread
                    }
                    // JSONObject(finish.toString()) builds a copy, so the finish response itself
                    // is not changed.
                    val merged = JSONObject(finish.toString()).apply {
                        put("receiptNumber", paid.optInt("receiptNumber", finish.optInt("receiptNumber")))
                        put("totalMinor", paid.optInt("totalMinor", finish.optInt("totalMinor")))
                        put("saleId", paid.optString("id", finish.optString("saleId")))
                    }
                    showSavedReceipt(merged, token)
                    return@Thread
                }
                showSavedReceipt(finish, token)
            } catch (_: Exception) {
                note("The card was not taken. Cash still works.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    // ---- Receipts ----

    fun loadRecent(done: () -> Unit) {
        // With no staff token only done is called. Only a successful load switches to Receipts; a
        // failure keeps the current screen and shows a message.
        val token = store.staffToken ?: return done()
        Thread {
            try {
                val res = api.get("sales/recent", token)
                val out = ArrayList<RecentSale>()
                val items = res.optJSONArray("sales") ?: JSONArray()
                for (i in 0 until items.length()) {
                    val s = items.optJSONObject(i) ?: continue
                    out.add(RecentSale(s.optString("id"), s.optInt("receiptNumber"), s.optInt("totalMinor")))
                }
                onMain {
                    recent = out
                    screen = Screen.Receipts
                }
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain(done)
            }
        }.start()
    }

    fun openReceipt(saleId: String, fallback: String, done: () -> Unit) {
        val token = store.staffToken
        // The screen opens at once on the fallback text; the server text replaces it only when the
        // answer is ok and non-blank.
        receiptTitle = "Receipt"
        receiptText = fallback
        screen = Screen.Receipt
        if (token.isNullOrBlank() || saleId.isBlank()) {
            done()
            return
        }
        Thread {
            try {
                val res = api.get("sales/receipt?saleId=$saleId", token)
                if (res.optBoolean("ok") && res.optString("text").isNotBlank()) {
                    onMain { receiptText = res.optString("text") }
                }
            } catch (_: Exception) {
                // A failed fetch restores the fallback text.
                onMain { receiptText = fallback }
            } finally {
                onMain(done)
            }
        }.start()
    }

    fun ownerSignIn(email: String, password: String, done: () -> Unit) {
        // On success the parked owner action is taken inside onMain and run in the finally after
        // busy is cleared and done has run, so the caller's completion work comes first. With no
        // parked action the banner confirms the sign-in; with one it stays empty for the action's
        // own messages.
        clearNote()
        busy = true
        Thread {
            // Captured by both main-thread blocks; it stays null on any failure, so a parked
            // action runs only after a successful sign-in.
            var next: (() -> Unit)? = null
            try {
                val res = api.post("auth/owner", JSONObject().put("email", email.trim()).put("password", password))
                if (!res.optBoolean("ok")) {
                    note(res.optString("error", "That email or password is not recognised."))
                    return@Thread
                }
                store.ownerToken = res.optString("token")
                applyBootstrap(res.optJSONObject("bootstrap"))
                onMain {
                    ownerSignedIn = true
                    ownerGate = false
                    next = afterOwner
                    afterOwner = null
                    if (next == null) {
                        banner = "Signed in as the owner."
                        detail = ""
                    } else {
                        banner = ""
                        detail = ""
                    }
                }
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain {
                    busy = false
                    done()
                    next?.invoke()
                }
            }
        }.start()
    }

    // Reloads the bootstrap so the card status is current; failures are ignored.
    fun refreshCardStatus(done: () -> Unit) {
        // done runs on the main thread whether or not the bootstrap loaded, and only when a staff
        // token exists.
        val token = store.staffToken
        if (token.isNullOrBlank()) {
            done()
            return
        }
        Thread {
            try {
                val res = api.get("bootstrap", token)
                if (res.optBoolean("ok")) applyBootstrap(res.optJSONObject("bootstrap"))
            } catch (_: Exception) {
            } finally {
                onMain(done)
            }
        }.start()
    }

    // Opens the embedded card setup, asking for the owner sign-in first when needed.
    fun openPayments(returnTo: Screen = Screen.Settings, done: () -> Unit) {
        // Active cards need no setup page: a leftover card note is cleared and done is called
        // without a request.
        if (cardsActive) {
            clearStaleCardNote()
            done()
            return
        }
        val token = store.ownerToken
        if (token.isNullOrBlank()) {
            promptOwner { openPayments(returnTo, done) }
            return
        }
        busy = true
        Thread {
            try {
                val res = api.post("owner/account-session", JSONObject(), token)
                val nextStatus = res.optString("cardPaymentsStatus")
                val clientSecret = res.optString("clientSecret")
                val publishableKey = res.optString("publishableKey")
                // The page needs both the client secret and the publishable key; an ok answer
                // missing either is treated as a failure.
                val ok = res.optBoolean("ok") && clientSecret.isNotBlank() && publishableKey.isNotBlank()
                if (nextStatus.isNotBlank()) onMain { cardStatus = nextStatus }
                if (!ok) {
                    val msg = res.optString("error", "Card setup could not start in the app.")
                    // Cards are already active, so there is nothing to report.
                    if (nextStatus == "active") {
                        clearNote()
                    } else if (!retryIfOwnerRequired(msg) { openPayments(returnTo, done) }) {
                        note(msg)
                    }
                    return@Thread
                }
                // Same placeholder replacement as in enableTap, with values checked as non-blank
                // above.
                val html = appAssetsConnect()
                    .replace("__PK_JSON__", JSONObject.quote(publishableKey))
                    .replace("__SECRET_JSON__", JSONObject.quote(clientSecret))
                onMain {
                    connectHtml = html
                    paymentsReturn = returnTo
                    screen = Screen.Payments
                }
                clearNote()
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    fun refreshPayments(done: () -> Unit) {
        // Asks for an account session only to read the card status and discards the session
        // itself; an active status also clears a leftover card note.
        val token = store.ownerToken
        if (token == null) {
            done()
            return
        }
        Thread {
            try {
                val res = api.post("owner/account-session", JSONObject(), token)
                val status = res.optString("cardPaymentsStatus")
                onMain {
                    if (status.isNotBlank()) cardStatus = status
                    if (status == "active") clearStaleCardNote()
                }
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain(done)
            }
        }.start()
    }

    // Asks for a fresh account session and hands its client secret, or an error, to deliver.
    fun freshConnectSecret(deliver: (secret: String?, error: String?) -> Unit) {
        // deliver runs on the main thread with exactly one non-null argument, the secret on an ok
        // answer or an error otherwise. After an owner error or with no token, deliver is not
        // called until the owner signs in and the call is replayed.
        val token = store.ownerToken
        if (token.isNullOrBlank()) {
            promptOwner { freshConnectSecret(deliver) }
            return
        }
        Thread {
            try {
                val res = api.post("owner/account-session", JSONObject(), token)
                val status = res.optString("cardPaymentsStatus")
                onMain { if (status.isNotBlank()) cardStatus = status }
                if (res.optBoolean("ok")) {
                    onMain { deliver(res.optString("clientSecret"), null) }
                } else {
                    val msg = res.optString("error", "Card setup could not start.")
                    if (!retryIfOwnerRequired(msg) { freshConnectSecret(deliver) }) {
                        onMain { deliver(null, msg) }
                    }
                }
            } catch (_: Exception) {
                onMain { deliver(null, "The register could not reach aidafi.") }
            }
        }.start()
    }

    // Close the shift with the counted cash; the returned Z report opens full screen.
    fun closeShift(countedText: String, done: () -> Unit) {
        val token = store.staffToken
        val registerId = store.registerId
        // Unlike sale prices, a counted amount of zero is accepted; only text that does not
        // convert is refused.
        val minor = kronerToMinor(countedText)
        if (token.isNullOrBlank() || registerId.isNullOrBlank()) {
            note("Sign in again before the Z report.")
            done()
            return
        }
        if (minor == null) {
            note("Enter the counted cash.")
            done()
            return
        }
        busy = true
        Thread {
            try {
                val res = api.post("session/z", JSONObject().put("registerId", registerId).put("countedCashMinor", minor), token)
                if (!res.optBoolean("ok")) {
                    note(res.optString("error", "The Z report was not written."))
                    return@Thread
                }
                // The Z text is kept in zText and also shown on the shared receipt screen under
                // its own title.
                val text = res.optString("text")
                onMain {
                    zText = text
                    receiptTitle = "Z report"
                    receiptText = text
                    screen = Screen.Receipt
                }
                clearNote()
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    /**
     * Clears only the listed card-setup banners, matched by exact text or prefix, so unrelated
     * messages survive a card status change. It writes banner directly, without onMain.
     */
    private fun clearStaleCardNote() {
        if (
            banner == "Cash works now. Cards stay off until this setup is finished." ||
            banner == "Card payments are active." ||
            banner.startsWith("This account configuration is not supported")
        ) {
            banner = ""
            detail = ""
        }
    }

    // ---- Staff ----

    fun signOut() {
        // Drops the staff sign-in and the ticket, refreshes lines and returns to Lock.
        store.clearStaff()
        ticket.clear()
        touchTicket()
        staffName = ""
        screen = Screen.Lock
        clearNote()
    }

    /**
     * Without a register id nothing is sent. Exceptions are swallowed and the response ignored, so
     * a sign-in never fails because of it. It runs on the calling thread, which is a worker in
     * every caller here.
     */
    private fun openSession(token: String) {
        val registerId = store.registerId ?: return
        runCatching { api.post("session/open", JSONObject().put("registerId", registerId), token) }
    }

    /**
     * Each call makes a fresh idempotencyKey, so building the body twice for the same ticket gives
     * two different requests. Custom lines send their name, catalog lines their product id, and
     * the tip is always 0.
     */
    private fun saleBody(registerId: String): JSONObject {
        val lines = JSONArray()
        for (l in ticket.lines()) {
            val line = JSONObject()
                .put("qty", l.qty)
                .put("unitPriceMinor", l.unitPriceMinor)
                .put("vatRateBps", l.vatRateBps)
            if (l.custom) line.put("custom", true).put("name", l.name)
            else line.put("productId", l.productId)
            lines.put(line)
        }
        return JSONObject()
            .put("registerId", registerId)
            .put("lines", lines)
            .put("idempotencyKey", UUID.randomUUID().toString())
            .put("tipMinor", 0)
    }

    // ---- Loyalty ----

    fun refreshLoyaltyStatus() {
        // Errors and non-ok answers leave loyaltyActive unchanged without a message.
        val token = store.staffToken ?: return
        Thread {
            try {
                val res = api.get("loyalty/status", token)
                if (res.optBoolean("ok")) onMain { loyaltyActive = res.optBoolean("active") }
            } catch (_: Exception) {
            }
        }.start()
    }

    // Looks up a member by phone. done(found); null means the lookup failed.
    fun lookupLoyalty(phone: String, done: (Boolean?) -> Unit) {
        // done runs on the main thread with true for found, false for not found and null for a
        // failed check; the phone is URL-encoded as UTF-8 for the query string.
        val token = store.staffToken
        if (token.isNullOrBlank()) {
            note("Sign in with the business PIN before loyalty.")
            done(null)
            return
        }
        clearNote()
        Thread {
            try {
                val res = api.get("loyalty/member?phone=${URLEncoder.encode(phone.trim(), "UTF-8")}", token)
                if (!res.optBoolean("ok")) {
                    note(res.optString("error", "That phone number could not be checked."))
                    onMain { done(null) }
                    return@Thread
                }
                if (!res.optBoolean("found")) {
                    onMain { done(false) }
                    return@Thread
                }
                applyLoyaltyMember(res)
                onMain { done(true) }
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
                onMain { done(null) }
            }
        }.start()
    }

    // Stores the customer only when they have agreed.
    fun enrolLoyalty(phone: String, consent: Boolean, done: () -> Unit) {
        val token = store.staffToken
        if (token.isNullOrBlank()) {
            note("Sign in with the business PIN before loyalty.")
            done()
            return
        }
        // Without consent nothing is sent and the phone number is not stored.
        if (!consent) {
            note("The customer has to agree before the phone number is stored.")
            done()
            return
        }
        busy = true
        clearNote()
        Thread {
            try {
                val res = api.post("loyalty/enrol", JSONObject().put("phone", phone.trim()).put("consent", true), token)
                if (!res.optBoolean("ok")) {
                    note(res.optString("error", "The customer was not added."))
                    return@Thread
                }
                applyLoyaltyMember(res)
                clearNote()
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            } finally {
                onMain {
                    busy = false
                    done()
                }
            }
        }.start()
    }

    // Redeeming quotes the reward against the current goods; not redeeming clears it.
    fun chooseLoyaltyReward(redeem: Boolean) {
        // The goods total is read before the thread starts. No reward, or no member, zeroes the
        // discount without a request; a refused quote zeroes it and shows the error, while a
        // network failure leaves the previous discount.
        loyaltyRedeem = redeem
        if (!redeem || loyaltyMemberId.isBlank()) {
            loyaltyDiscountMinor = 0
            return
        }
        val token = store.staffToken ?: return
        val goods = ticket.totalMinor()
        Thread {
            try {
                val res = api.post("loyalty/quote", JSONObject().put("memberId", loyaltyMemberId).put("goodsMinor", goods), token)
                onMain {
                    loyaltyDiscountMinor = if (res.optBoolean("ok")) res.optInt("discountMinor") else 0
                    if (!res.optBoolean("ok")) note(res.optString("error", "The reward is not available."))
                }
            } catch (_: Exception) {
                note("The register could not reach aidafi.")
            }
        }.start()
    }

    // After the sale the till forgets the customer again.
    fun clearLoyaltyCustomer() {
        // loyaltyActive is not reset here.
        loyaltyMemberId = ""
        loyaltyPhoneLast4 = ""
        loyaltyProgress = ""
        loyaltyCanRedeem = false
        loyaltyRedeem = false
        loyaltyDiscountMinor = 0
    }

    private fun applyLoyaltyMember(res: JSONObject) {
        onMain {
            // A member who cannot redeem also loses any chosen reward and its discount.
            loyaltyMemberId = res.optString("memberId")
            loyaltyPhoneLast4 = res.optString("phoneLast4")
            loyaltyProgress = res.optString("progress")
            loyaltyCanRedeem = res.optBoolean("canRedeem")
            if (!loyaltyCanRedeem) {
                loyaltyRedeem = false
                loyaltyDiscountMinor = 0
            }
        }
    }

    // Adds the loyalty fields to the sale body and returns the amount tendered:
    // the full ticket without a reward, otherwise the discounted total.
    private fun loyaltyTendered(body: JSONObject, staffToken: String): Int {
        if (loyaltyMemberId.isBlank()) return ticket.totalMinor()
        body.put("loyaltyMemberId", loyaltyMemberId).put("loyaltyRedeem", loyaltyRedeem)
        if (!loyaltyRedeem) return ticket.totalMinor()
        // The quote is asked again at sale time against the current ticket; if it is not ok, the
        // discount quoted earlier is used. The call can throw, which the caller's catch turns into
        // a network message.
        val quote = api.post("loyalty/quote", JSONObject().put("memberId", loyaltyMemberId).put("goodsMinor", ticket.totalMinor()), staffToken)
        val discount = if (quote.optBoolean("ok")) quote.optInt("discountMinor") else loyaltyDiscountMinor
        onMain { loyaltyDiscountMinor = discount }
        return (ticket.totalMinor() - discount).coerceAtLeast(0)
    }

    private fun showSavedReceipt(result: JSONObject, token: String) {
        // The ticket is cleared at once, but lines is only refreshed in the final onMain together
        // with the receipt.
        ticket.clear()
        val number = result.optInt("receiptNumber")
        val total = result.optInt("totalMinor")
        val change = result.optInt("changeMinor")
        // Fallback text, e.g. receipt 42 with total 4500 gives a Receipt 42 line and a Total line;
        // the Change line appears only when change is above 0.
        val fallback = buildString {
            append("Receipt ").append(number)
            append("\nTotal ").append(formatMinor(total, currency))
            if (change > 0) append("\nChange ").append(formatMinor(change, currency))
        }
        val saleId = result.optString("saleId")
        val text = if (saleId.isNotBlank()) {
            // The server text is used when the fetch is ok and non-blank; any failure falls back
            // quietly.
            runCatching { api.get("sales/receipt?saleId=$saleId", token) }
                .getOrNull()
                ?.takeIf { it.optBoolean("ok") }
                ?.optString("text")
                ?.ifBlank { null }
                ?: fallback
        } else {
            fallback
        }
        onMain {
            lines = ticket.lines()
            clearLoyaltyCustomer()
            receiptTitle = "Receipt"
            receiptText = text
            screen = Screen.Receipt
            banner = ""; detail = ""
        }
    }

    private fun waitUntilPaid(token: String, saleId: String): JSONObject? {
        // Eight polls, each after a one-second sleep, so the wait lasts at least eight seconds. A
        // failed request still uses up a poll, and paid or partially_refunded with no webhook
        // pending ends the wait early.
        for (i in 0 until 8) {
            Thread.sleep(1_000)
            val status = runCatching { api.get("sales/status?saleId=$saleId", token) }.getOrNull() ?: continue
            if (
                status.optBoolean("ok") &&
                !status.optBoolean("awaitingWebhook") &&
                (status.optString("status") == "paid" || status.optString("status") == "partially_refunded")
            ) {
                return status
            }
        }
        return null
    }

    private fun connectionSecret(): String {
        // Each failure becomes an IllegalStateException with a message fit for the banner: no
        // staff token, a non-ok answer (its server error preferred), or a blank secret.
        val staffToken = store.staffToken ?: throw IllegalStateException("Sign in again before taking cards.")
        val res = api.post("terminal/connection-token", JSONObject(), staffToken)
        if (!res.optBoolean("ok")) {
            throw IllegalStateException(res.optString("error", "The card reader could not connect. Cash still works."))
        }
        val secret = res.optString("secret")
        if (secret.isBlank()) throw IllegalStateException("The card reader could not connect. Cash still works.")
        return secret
    }

    /**
     * Reads connect.html from the app assets as UTF-8 on every call; the text still holds the
     * __PK_JSON__ and __SECRET_JSON__ placeholders that the callers replace.
     */
    private fun appAssetsConnect(): String =
        appContext.assets.open("connect.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
}
