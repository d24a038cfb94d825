// A stand-in for the aidafi API server, for runs and tests here. The real server cannot be had, so
// this small HTTP server on 127.0.0.1 keeps businesses, products, sales and loyalty cards in memory
// and computes every answer from what was stored. It moves no money and talks to no one else.
package aidafi.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class Category(val id: String, var name: String)

class Product(
    val id: String, var name: String, var priceMinor: Int, var vatRateBps: Int, var categoryId: String?,
    var fastButton: Boolean, var trackStock: Boolean, var active: Boolean = true,
)

class SaleLine(val qty: Int, val unitPriceMinor: Int, val vatRateBps: Int, val name: String, val productId: String?) {
    val amountMinor get() = qty * unitPriceMinor
}

class Sale(
    val id: String, val registerId: String, val method: String, val lines: List<SaleLine>, val tipMinor: Int,
    val discountMinor: Int, val totalMinor: Int, val tenderedMinor: Int, val memberId: String?,
    val redeem: Boolean, val clientSecret: String? = null,
) {
    var status = "pending"
    var receiptNumber = 0
    val changeMinor get() = tenderedMinor - totalMinor
}

class Member(val id: String, val phone: String, var stamps: Int = 0)

class PayLink(
    val id: String, val registerId: String, val amountMinor: Int, val description: String,
    val customerEmail: String?, val expiresAt: Instant,
)

/** A register; shift holds the paid sales since its shift opened, null while no shift is open. */
class Register(val id: String) { var shift: MutableList<Sale>? = null }

class Business(
    val slug: String, val name: String, val legalName: String, val cvr: String, val ownerName: String,
    val email: String, val password: String, val pin: String, val address: String, val currency: String,
    val country: String, val plan: String, var cardPaymentsStatus: String, var loyaltyActive: Boolean,
) {
    var hasStripeAccount = false
    var locationId: String? = null
    var vatDefaultBps = 2500
    var nextReceipt = 1
    val categories = mutableListOf<Category>()
    val products = mutableListOf<Product>()
    val registers = mutableListOf(Register("reg_" + newId()))
    val sales = mutableListOf<Sale>()
    val salesByKey = mutableMapOf<String, Sale>()
    val members = mutableListOf<Member>()
    val payLinks = mutableListOf<PayLink>()
}

/** What a token stands for: the business, and whether it is the owner's or the till staff's. */
class Session(val slug: String, val owner: Boolean)

class ApiError(val status: Int, message: String) : Exception(message)

private const val PREFIX = "/api/v1/"
private const val STAMPS = 5
private const val REWARD_MINOR = 5000
private val PLANS = listOf(Triple("basic", "Basic", true), Triple("pro", "Pro", false))

private fun newId() = UUID.randomUUID().toString().replace("-", "").take(16)

class AidaApiStub(port: Int = 0, val cardsActive: Boolean = false, val loyaltyActive: Boolean = false) {
    private var boundPort = port
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val lock = Any()

    /** Businesses by code (slug), and every token handed out. Tests may read or seed these. */
    val businesses: MutableMap<String, Business> = LinkedHashMap()
    val tokens: MutableMap<String, Session> = HashMap()

    val port: Int get() = boundPort
    val baseUrl: String get() = "http://127.0.0.1:$port/api/v1"

    fun start(): AidaApiStub {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", boundPort), 0)
        executor = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        boundPort = s.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun setLoyaltyActive(code: String, active: Boolean) = synchronized(lock) {
        (businesses[code] ?: throw IllegalArgumentException("No business $code")).loyaltyActive = active
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val text = try {
            val path = ex.requestURI.path
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
            }
            if (ex.requestMethod == "GET" && path.startsWith("/pay/")) {
                type = "text/html; charset=utf-8"
                synchronized(lock) { payPage(path.removePrefix("/pay/")) }
            } else {
                if (!path.startsWith(PREFIX)) throw ApiError(404, "There is no such call.")
                val raw = if (ex.requestMethod == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
                val body = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }
                    .getOrElse { throw ApiError(400, "The request body is not JSON.") }
                val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
                val answer = synchronized(lock) {
                    route(ex.requestMethod, path.removePrefix(PREFIX).trimEnd('/'), body, query, token)
                }
                answer.put("ok", true).toString()
            }
        } catch (e: ApiError) {
            status = e.status
            type = "application/json; charset=utf-8"
            JSONObject().put("ok", false).put("error", e.message).toString()
        } catch (e: Exception) {
            status = 500
            type = "application/json; charset=utf-8"
            JSONObject().put("ok", false).put("error", "The stand-in failed: ${e.message}").toString()
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, body: JSONObject, query: Map<String, String>, token: String): JSONObject =
        when ("$method $path") {
            "GET plans" -> JSONObject().put("plans", JSONArray(PLANS.map { (code, name, default) ->
                JSONObject().put("code", code).put("name", name).put("isDefault", default)
            }))
            "POST signup" -> signup(body)
            "POST auth/pin" -> authPin(body)
            "POST auth/owner" -> authOwner(body)
            "GET bootstrap" -> JSONObject().put("bootstrap", bootstrap(staff(token)))
            "GET products" -> owner(token).let { b ->
                JSONObject().put("categories", categoriesJson(b)).put("products", productsJson(b))
            }
            "POST products" -> saveProduct(owner(token), body)
            "POST products/delete" -> deleteProduct(owner(token), body)
            "POST owner/account-session" -> accountSession(owner(token))
            "POST terminal/location" -> staff(token).let { b ->
                JSONObject().put("locationId", b.locationId ?: ("tml_" + newId()).also { b.locationId = it })
            }
            "POST terminal/connection-token" -> staff(token).let { JSONObject().put("secret", "pst_test_" + newId() + newId()) }
            "POST session/open" -> staff(token).let { b ->
                val reg = register(b, body)
                val shift = reg.shift ?: mutableListOf<Sale>().also { reg.shift = it }
                JSONObject().put("registerId", reg.id).put("salesInShift", shift.size)
            }
            "POST sales/cash" -> cashSale(staff(token), body)
            "POST sales/card/begin" -> cardBegin(staff(token), body)
            "POST sales/card/finish" -> cardFinish(staff(token), body)
            "GET sales/status" -> staff(token).let { b ->
                val s = sale(b, query["saleId"])
                JSONObject().put("id", s.id).put("status", s.status).put("awaitingWebhook", false)
                    .put("totalMinor", s.totalMinor).apply { if (s.receiptNumber > 0) put("receiptNumber", s.receiptNumber) }
            }
            "GET sales/recent" -> staff(token).let { b ->
                JSONObject().put("sales", JSONArray(b.sales.filter { it.status == "paid" }.sortedByDescending { it.receiptNumber }.map {
                    JSONObject().put("id", it.id).put("receiptNumber", it.receiptNumber).put("totalMinor", it.totalMinor)
                }))
            }
            "GET sales/receipt" -> staff(token).let { b ->
                val s = sale(b, query["saleId"])
                if (s.status != "paid") throw ApiError(400, "That sale is not paid yet.")
                JSONObject().put("text", receiptText(b, s))
            }
            "POST session/z" -> zReport(staff(token), body)
            "POST pay/links" -> payLink(staff(token), body)
            "GET loyalty/status" -> JSONObject().put("active", staff(token).loyaltyActive)
            "GET loyalty/member" -> staff(token).let { b ->
                val phone = loyalty(b).let { phoneOf(query["phone"]) }
                b.members.find { it.phone == phone }?.let { memberJson(it) } ?: JSONObject().put("found", false)
            }
            "POST loyalty/enrol" -> enrol(staff(token), body)
            "POST loyalty/quote" -> staff(token).let { b ->
                val m = member(b, body.optString("memberId"))
                if (m.stamps < STAMPS) throw ApiError(400, "No reward is due yet.")
                JSONObject().put("discountMinor", minOf(REWARD_MINOR, body.optInt("goodsMinor", 0).coerceAtLeast(0)))
            }
            else -> throw ApiError(404, "There is no such call: $method $path.")
        }

    // ---- Tokens and sign-in ----

    private fun staff(token: String): Business {
        val s = tokens[token] ?: throw ApiError(401, "Sign in again.")
        return businesses[s.slug] ?: throw ApiError(401, "Sign in again.")
    }

    private fun owner(token: String): Business {
        val s = tokens[token]?.takeIf { it.owner } ?: throw ApiError(403, "Sign in as the owner.")
        return businesses[s.slug] ?: throw ApiError(403, "Sign in as the owner.")
    }

    private fun issue(b: Business, owner: Boolean): String =
        UUID.randomUUID().toString().also { tokens[it] = Session(b.slug, owner) }

    private fun signup(body: JSONObject): JSONObject {
        fun f(key: String) = body.optString(key).trim()
        val name = f("businessName")
        val email = f("email").lowercase()
        val pin = f("pin")
        val currency = f("currency").uppercase().ifBlank { "DKK" }
        val plan = f("plan").lowercase().ifBlank { PLANS.first { it.third }.first }
        if (name.isBlank()) throw ApiError(400, "Enter the business name.")
        if (email.isBlank() || !email.contains("@")) throw ApiError(400, "Enter the owner's email address.")
        if (body.optString("password").isBlank()) throw ApiError(400, "Choose a password.")
        if (!Regex("\\d{4}").matches(pin)) throw ApiError(400, "The PIN must be 4 digits.")
        if (currency != "DKK" && currency != "EUR") throw ApiError(400, "The currency must be DKK or EUR.")
        if (PLANS.none { it.first == plan }) throw ApiError(400, "That plan is not offered.")
        if (businesses.values.any { it.email == email }) throw ApiError(409, "That email is already used.")
        val base = Normalizer.normalize(name.lowercase(), Normalizer.Form.NFD).replace("æ", "ae").replace("ø", "oe").replace("å", "aa")
            .filter { it in 'a'..'z' || it in '0'..'9' }.ifBlank { "business" }
        var slug = base
        var n = 2
        while (slug in businesses) slug = "$base${n++}"
        val address = listOf("${f("street")} ${f("number")}".trim(), "${f("postal")} ${f("city")}".trim())
            .filter { it.isNotBlank() }.joinToString(", ")
        val b = Business(
            slug, name, f("legalName").ifBlank { name }, f("cvr"), f("ownerName").ifBlank { "Owner" }, email,
            body.optString("password"), pin, address, currency, f("country").uppercase().ifBlank { "DK" }, plan,
            if (cardsActive) "active" else "inactive", loyaltyActive,
        )
        businesses[slug] = b
        return JSONObject().put("token", issue(b, owner = true)).put("cafe", slug).put("bootstrap", bootstrap(b))
    }

    private fun authPin(body: JSONObject): JSONObject {
        val b = businesses[body.optString("cafe").trim().lowercase()]
        if (b == null || b.pin != body.optString("pin").trim()) throw ApiError(401, "That PIN is not recognised.")
        return JSONObject().put("token", issue(b, owner = false))
            .put("staff", JSONObject().put("name", b.ownerName)).put("bootstrap", bootstrap(b))
    }

    private fun authOwner(body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        val b = businesses.values.find { it.email == email && it.password == body.optString("password") }
            ?: throw ApiError(401, "That email or password is not recognised.")
        return JSONObject().put("token", issue(b, owner = true)).put("bootstrap", bootstrap(b))
    }

    // ---- Catalog and card setup ----

    private fun bootstrap(b: Business): JSONObject = JSONObject()
        .put("merchant", JSONObject().put("name", b.name).put("slug", b.slug)
            .put("cardPaymentsStatus", b.cardPaymentsStatus).put("hasStripeAccount", b.hasStripeAccount)
            .put("currency", b.currency).put("vatDefaultBps", b.vatDefaultBps))
        .put("categories", categoriesJson(b))
        .put("products", productsJson(b))
        .put("registers", JSONArray(b.registers.map { JSONObject().put("id", it.id) }))

    private fun categoriesJson(b: Business) =
        JSONArray(b.categories.map { JSONObject().put("id", it.id).put("name", it.name) })

    private fun productJson(p: Product) = JSONObject().put("id", p.id).put("name", p.name)
        .put("priceMinor", p.priceMinor).put("vatRateBps", p.vatRateBps).put("categoryId", p.categoryId ?: "")
        .put("fastButton", p.fastButton).put("trackStock", p.trackStock).put("active", p.active)

    private fun productsJson(b: Business) = JSONArray(b.products.filter { it.active }.map { productJson(it) })

    private fun saveProduct(b: Business, body: JSONObject): JSONObject {
        val name = body.optString("name").trim()
        val price = body.optInt("priceMinor", 0)
        val vat = body.optInt("vatRateBps", b.vatDefaultBps)
        if (name.isBlank() || price <= 0) throw ApiError(400, "Enter a product name and a price.")
        if (vat !in 0..10000) throw ApiError(400, "The VAT rate is not valid.")
        val categoryName = body.optString("categoryName").trim()
        val categoryId = if (categoryName.isBlank()) null else
            (b.categories.find { it.name.equals(categoryName, ignoreCase = true) }
                ?: Category("cat_" + newId(), categoryName).also { b.categories.add(it) }).id
        val id = body.optString("id").trim()
        val product = if (id.isBlank()) {
            Product("prod_" + newId(), name, price, vat, categoryId, body.optBoolean("fastButton", true),
                body.optBoolean("trackStock", false)).also { b.products.add(it) }
        } else {
            (b.products.find { it.id == id && it.active } ?: throw ApiError(404, "That product is not known.")).apply {
                this.name = name; priceMinor = price; vatRateBps = vat; this.categoryId = categoryId
                fastButton = body.optBoolean("fastButton", fastButton); trackStock = body.optBoolean("trackStock", trackStock)
            }
        }
        return JSONObject().put("id", product.id).put("product", productJson(product))
    }

    private fun deleteProduct(b: Business, body: JSONObject): JSONObject {
        val p = b.products.find { it.id == body.optString("id") && it.active } ?: throw ApiError(404, "That product is not known.")
        p.active = false // kept for old sales, hidden from every list
        return JSONObject().put("id", p.id).put("deleted", true)
    }

    private fun accountSession(b: Business): JSONObject {
        b.hasStripeAccount = true
        return JSONObject().put("cardPaymentsStatus", b.cardPaymentsStatus)
            .put("clientSecret", "accs_${newId()}_secret_${newId()}").put("publishableKey", "pk_test_stub_${b.slug}")
    }

    // ---- Sales ----

    private fun register(b: Business, body: JSONObject): Register =
        b.registers.find { it.id == body.optString("registerId") } ?: throw ApiError(400, "That register is not known.")

    private fun sale(b: Business, id: String?): Sale =
        b.sales.find { it.id == id } ?: throw ApiError(404, "That sale is not known.")

    /** Reads and checks a sale body; answers the sale to store (not yet numbered or paid). */
    private fun draft(b: Business, body: JSONObject, method: String, tendered: Int? = null): Sale {
        val reg = register(b, body)
        val arr = body.optJSONArray("lines")
        if (arr == null || arr.length() == 0) throw ApiError(400, "The sale has no lines.")
        val lines = (0 until arr.length()).map { i ->
            val l = arr.optJSONObject(i) ?: throw ApiError(400, "A sale line is not readable.")
            val qty = l.optInt("qty", 0)
            val price = l.optInt("unitPriceMinor", -1)
            val vat = l.optInt("vatRateBps", b.vatDefaultBps)
            if (qty < 1) throw ApiError(400, "Each line needs a quantity of at least 1.")
            if (price < 0) throw ApiError(400, "Each line needs a price.")
            if (vat !in 0..10000) throw ApiError(400, "The VAT rate is not valid.")
            val productId = l.optString("productId").trim().takeIf { it.isNotBlank() && !l.optBoolean("custom") }
            val name = if (productId == null) l.optString("name").trim().ifBlank { "Custom amount" }
            else (b.products.find { it.id == productId } ?: throw ApiError(400, "That product is not known.")).name
            SaleLine(qty, price, vat, name, productId)
        }
        val tip = body.optInt("tipMinor", 0)
        if (tip < 0) throw ApiError(400, "The tip cannot be negative.")
        val memberId = body.optString("loyaltyMemberId").trim()
        val member = if (memberId.isBlank()) null else member(b, memberId)
        val redeem = member != null && body.optBoolean("loyaltyRedeem")
        if (redeem && member!!.stamps < STAMPS) throw ApiError(400, "No reward is due yet.")
        val goods = lines.sumOf { it.amountMinor }
        val discount = if (redeem) minOf(REWARD_MINOR, goods) else 0
        val total = goods + tip - discount
        if (tendered != null && tendered < total) throw ApiError(400, "The amount tendered is below the total.")
        val id = "sale_" + newId()
        val secret = if (method == "card") "pi_${id.removePrefix("sale_")}_secret_${newId()}" else null
        return Sale(id, reg.id, method, lines, tip, discount, total, tendered ?: total, member?.id, redeem, secret)
    }

    private fun keep(b: Business, body: JSONObject, sale: Sale) {
        b.sales.add(sale)
        body.optString("idempotencyKey").takeIf { it.isNotBlank() }?.let { b.salesByKey[it] = sale }
    }

    /** Marks a sale paid: the next receipt number, into the register's shift, stamps or resets the card. */
    private fun settle(b: Business, sale: Sale) {
        if (sale.status == "paid") return
        sale.status = "paid"
        sale.receiptNumber = b.nextReceipt++
        val reg = b.registers.first { it.id == sale.registerId }
        (reg.shift ?: mutableListOf<Sale>().also { reg.shift = it }).add(sale)
        b.members.find { it.id == sale.memberId }?.let { m ->
            m.stamps = if (sale.redeem) 0 else minOf(m.stamps + 1, STAMPS)
        }
    }

    private fun cashAnswer(s: Sale) = JSONObject().put("saleId", s.id).put("receiptNumber", s.receiptNumber)
        .put("totalMinor", s.totalMinor).put("changeMinor", s.changeMinor)

    private fun cashSale(b: Business, body: JSONObject): JSONObject {
        b.salesByKey[body.optString("idempotencyKey")]?.let { return cashAnswer(it) }
        val sale = draft(b, body, "cash", body.optInt("tenderedMinor", 0))
        keep(b, body, sale)
        settle(b, sale)
        return cashAnswer(sale)
    }

    private fun cardBegin(b: Business, body: JSONObject): JSONObject {
        if (b.cardPaymentsStatus != "active") throw ApiError(400, "Card payments are not active.")
        val sale = b.salesByKey[body.optString("idempotencyKey")]
            ?: draft(b, body, "card").also { keep(b, body, it) }
        return JSONObject().put("saleId", sale.id).put("clientSecret", sale.clientSecret).put("totalMinor", sale.totalMinor)
    }

    private fun cardFinish(b: Business, body: JSONObject): JSONObject {
        val sale = sale(b, body.optString("saleId"))
        if (sale.method != "card") throw ApiError(400, "That sale is not a card sale.")
        settle(b, sale)
        return JSONObject().put("saleId", sale.id).put("receiptNumber", sale.receiptNumber)
            .put("totalMinor", sale.totalMinor).put("awaitingWebhook", false)
    }

    private fun receiptText(b: Business, s: Sale): String = buildString {
        fun m(v: Int) = money(v, b.currency)
        appendLine(b.name)
        appendLine("Receipt ${s.receiptNumber}")
        for (l in s.lines) appendLine("${l.qty} x ${l.name}  ${m(l.amountMinor)}")
        if (s.tipMinor > 0) appendLine("Tip  ${m(s.tipMinor)}")
        // VAT is included in the prices; a reward lowers each line's share of it in proportion.
        val goods = s.lines.sumOf { it.amountMinor.toLong() }
        val vatByRate = sortedMapOf<Int, Long>()
        for (l in s.lines) {
            val net = l.amountMinor - (if (goods > 0) s.discountMinor * l.amountMinor / goods else 0L)
            val div = 10000L + l.vatRateBps
            vatByRate.merge(l.vatRateBps, (net * l.vatRateBps * 2 + div) / (2 * div), Long::plus)
        }
        for ((bps, vat) in vatByRate) {
            val rate = if (bps % 100 == 0) "${bps / 100}" else "${bps / 100.0}"
            appendLine("VAT $rate%  ${m(vat.toInt())}")
        }
        if (s.discountMinor > 0) appendLine("Loyalty reward  ${m(-s.discountMinor)}")
        appendLine("Total ${m(s.totalMinor)}")
        if (s.method == "cash") {
            appendLine("Cash ${m(s.tenderedMinor)}")
            appendLine("Change ${m(s.changeMinor)}")
        } else {
            appendLine("Card")
        }
    }.trimEnd()

    private fun zReport(b: Business, body: JSONObject): JSONObject {
        val reg = register(b, body)
        val shift = reg.shift.orEmpty()
        val counted = body.optInt("countedCashMinor", 0)
        val cash = shift.filter { it.method == "cash" }.sumOf { it.totalMinor }
        fun m(v: Int) = money(v, b.currency)
        val text = listOf(
            "Z report", b.name, "Sales ${shift.size}", "Total ${m(shift.sumOf { it.totalMinor })}",
            "Card ${m(shift.filter { it.method == "card" }.sumOf { it.totalMinor })}",
            "Cash expected ${m(cash)}", "Counted ${m(counted)}", "Difference ${m(counted - cash)}",
        ).joinToString("\n")
        reg.shift = null
        return JSONObject().put("text", text)
    }

    // ---- Payment links ----

    private fun payLink(b: Business, body: JSONObject): JSONObject {
        val reg = register(b, body)
        val sale = if (body.has("lines")) draft(b, body, "link") else null
        val amount = sale?.totalMinor ?: body.optInt("amountMinor", 0)
        val description = body.optString("description").trim()
            .ifBlank { sale?.lines?.joinToString(", ") { "${it.qty} x ${it.name}" }.orEmpty() }
        if (amount <= 0) throw ApiError(400, "Enter an amount above zero.")
        if (description.isBlank()) throw ApiError(400, "Enter a short description.")
        val hours = body.optInt("expiresInHours", 24)
        if (hours < 1) throw ApiError(400, "A payment link has to last at least an hour.")
        val email = body.optString("customerEmail").trim().ifBlank { null }
        if (email != null && !email.contains("@")) throw ApiError(400, "That email address does not look right.")
        val link = PayLink("pl_" + newId(), reg.id, amount, description, email, Instant.now().plusSeconds(hours * 3600L).truncatedTo(ChronoUnit.SECONDS))
        b.payLinks.add(link)
        val url = "http://127.0.0.1:$port/pay/${link.id}"
        return JSONObject().put("id", link.id).put("url", url).put("amountMinor", amount)
            .put("expiresAt", link.expiresAt.toString())
            .put("snippet", "<a href=\"$url\">Pay ${money(amount, b.currency)}</a>")
    }

    private fun payPage(id: String): String {
        val b = businesses.values.find { bb -> bb.payLinks.any { it.id == id } } ?: throw ApiError(404, "That payment link is not known.")
        val link = b.payLinks.first { it.id == id }
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val state = if (Instant.now().isAfter(link.expiresAt)) "This payment link has expired."
        else "Pay ${money(link.amountMinor, b.currency)} before ${link.expiresAt}."
        return "<html><body><h1>${esc(b.name)}</h1><p>${esc(link.description)}</p><p>$state</p></body></html>"
    }

    // ---- Loyalty ----

    private fun loyalty(b: Business): Business =
        b.also { if (!it.loyaltyActive) throw ApiError(400, "Loyalty is not switched on for this business.") }

    private fun phoneOf(raw: String?): String =
        raw.orEmpty().filter { it.isDigit() }.ifBlank { throw ApiError(400, "Enter the customer's phone number.") }

    private fun member(b: Business, id: String): Member =
        loyalty(b).members.find { it.id == id } ?: throw ApiError(404, "That loyalty member is not known.")

    private fun memberJson(m: Member) = JSONObject().put("found", true).put("memberId", m.id)
        .put("phoneLast4", m.phone.takeLast(4)).put("progress", "${m.stamps} of $STAMPS stamps")
        .put("canRedeem", m.stamps >= STAMPS)

    private fun enrol(b: Business, body: JSONObject): JSONObject {
        loyalty(b)
        if (!body.optBoolean("consent")) throw ApiError(400, "The customer has to agree before the phone number is stored.")
        val phone = phoneOf(body.optString("phone"))
        val m = b.members.find { it.phone == phone } ?: Member("mem_" + newId(), phone).also { b.members.add(it) }
        return memberJson(m)
    }

    private fun money(minor: Int, currency: String): String {
        val v = abs(minor.toLong())
        val whole = (v / 100).toString().reversed().chunked(3).joinToString(".").reversed()
        val symbol = if (currency.equals("EUR", ignoreCase = true)) "€" else "kr."
        return "${if (minor < 0) "-" else ""}$whole,${(v % 100).toString().padStart(2, '0')} $symbol"
    }
}

/** Args: [port] [--cards-active] [--loyalty]. Starts the stand-in and keeps running. */
fun main(args: Array<String>) {
    val port = args.firstNotNullOfOrNull { it.toIntOrNull() } ?: 8080
    val stub = AidaApiStub(port, cardsActive = "--cards-active" in args, loyaltyActive = "--loyalty" in args).start()
    println("aidafi API stand-in listening at ${stub.baseUrl}")
    Thread.currentThread().join()
}
