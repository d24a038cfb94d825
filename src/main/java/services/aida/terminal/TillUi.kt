/*
 * Builds the register's whole interface in Compose, with each screen reading RegisterModel's
 * values and calling its methods. AidaApp picks one screen from model.screen, puts the owner gate
 * in its place while model.ownerGate is set, and adds bottom tabs for the four main screens.
 * Action buttons are disabled while model.busy is set, and Banner shows the model's banner and
 * detail text. Each screen keeps its own form inputs in remember state, so the inputs last only
 * while that screen stays composed. Page supplies the shared layout: a fixed header over a padded
 * column that scrolls.
 */
package services.aida.terminal

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/** The app's screens, one for each [Screen], with the owner sign-in over them while it is asked for. */
@Composable
fun AidaApp(model: RegisterModel, requestPermissions: ((Boolean) -> Unit) -> Unit) {
    // Keyed on the screen, this reruns refreshRegisterStatus on every screen change, and Compose
    // cancels a run still going when the key changes.
    LaunchedEffect(model.screen) { refreshRegisterStatus(model) }
    // Screens without a tab (Lock, Signup, TapSetup, Payments) map to null, which hides the bottom
    // bar further down.
    val tab = when (model.screen) {
        Screen.Till -> NavTab.Charge
        Screen.Receipts, Screen.Receipt -> NavTab.Sales
        Screen.Products -> NavTab.Products
        Screen.Settings -> NavTab.Account
        else -> null
    }
    Column(Modifier.fillMaxSize().background(PageGrey)) {
        // The weight gives the screen all the height the bottom bar leaves over.
        Column(Modifier.weight(1f)) {
            // The gate takes the screen's place instead of covering it, so the screen leaves
            // composition and its remembered inputs are dropped.
            if (model.ownerGate) {
                OwnerGate(model)
            } else {
                when (model.screen) {
                    Screen.Lock -> LockScreen(model)
                    Screen.Signup -> SignupScreen(model)
                    Screen.Products -> ProductsScreen(model)
                    Screen.TapSetup -> TapSetupScreen(model, requestPermissions)
                    Screen.Till -> TillScreen(model)
                    Screen.Receipts -> ReceiptsScreen(model)
                    Screen.Receipt -> ReceiptScreen(model)
                    Screen.Settings -> SettingsScreen(model)
                    Screen.Payments -> PaymentsScreen(model)
                }
            }
        }
        // The tabs are hidden while the gate shows, which leaves sign-in or Cancel as the only
        // ways out of it.
        if (tab != null && !model.ownerGate) {
            BottomNav(tab) { selected ->
                when (selected) {
                    NavTab.Charge -> model.screen = Screen.Till
                    // Sales and Products set no screen here; any change of screen is left to
                    // loadRecent and openProducts.
                    NavTab.Sales -> model.loadRecent {}
                    NavTab.Products -> model.openProducts()
                    NavTab.Account -> model.screen = Screen.Settings
                }
            }
        }
    }
}

/** A text field in the app's style; [numeric] brings up the number pad, [secret] masks the text. */
@Composable
fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    numeric: Boolean = false,
    secret: Boolean = false,
) {
    // Numeric is checked first, so a field that is both numeric and secret, such as the PIN, gets
    // the number pad and is still masked by the visual transformation.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (numeric) KeyboardType.Number else if (secret) KeyboardType.Password else KeyboardType.Text,
        ),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The model's note, with its detail under it; nothing while the note is blank. */
@Composable
fun Banner(model: RegisterModel) {
    // Returning early emits nothing, so the parent's spacing adds no empty gap where the banner
    // would be.
    if (model.banner.isBlank()) return
    Column(Modifier.fillMaxWidth().background(SoftBlue, ButtonShape).padding(12.dp)) {
        Text(model.banner, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (model.detail.isNotBlank()) Text(model.detail, color = Muted, fontSize = 13.sp)
    }
}

/** The owner's email and password; a successful sign-in runs whatever action was waiting for it. */
@Composable
fun OwnerSignIn(model: RegisterModel) {
    // The typed email and password live only in this composable; they go to ownerSignIn as
    // arguments, and nothing here clears them afterwards.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Field("Owner email", email, onValueChange = { email = it })
    Field("Owner password", password, onValueChange = { password = it }, secret = true)
    PrimaryButton("Sign in as owner", { model.ownerSignIn(email, password) {} }, enabled = !model.busy, height = 52.dp)
}

/**
 * Keeps the header fixed at the top while the content scrolls beneath it, with 16dp padding and
 * 12dp between items.
 */
@Composable
private fun Page(header: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        header()
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * Cancel hands back to cancelOwnerGate, which leaves the gate without the owner signing in.
 */
@Composable
private fun OwnerGate(model: RegisterModel) = Page({ NavyHeader("Owner sign-in", model.merchantName) }) {
    SectionCard(title = "Sign in as the owner to go on") {
        OwnerSignIn(model)
        Banner(model)
        QuietButton("Cancel", { model.cancelOwnerGate() })
    }
}

@Composable
private fun LockScreen(model: RegisterModel) = Page({ NavyHeader("aidafi", "Register") }) {
    // The code and PIN survive a failed sign-in, so a wrong PIN has to be cleared before a new one
    // is typed.
    var code by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    SectionCard(title = "Staff sign-in") {
        Field("Business code", code, onValueChange = { code = it })
        Field("PIN", pin, onValueChange = { pin = it }, numeric = true, secret = true)
        Banner(model)
        PrimaryButton("Sign in", { model.signIn(code, pin) {} }, enabled = !model.busy)
        // clearNote runs first so that a sign-in error does not carry over to the sign-up form,
        // and loadPlans fills model.plans for the Plan pills.
        QuietButton("New business? Sign up", {
            model.clearNote()
            model.screen = Screen.Signup
            model.loadPlans {}
        })
    }
}

@Composable
private fun SignupScreen(model: RegisterModel) = Page({ NavyHeader("Sign up", "A new business") }) {
    // The fields are kept as MutableState objects rather than delegated values, so the grouped
    // field composables can read and write them and the submit can unwrap them all in one place.
    val businessName = remember { mutableStateOf("") }
    val legalName = remember { mutableStateOf("") }
    val cvr = remember { mutableStateOf("") }
    val ownerName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val street = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }
    val postal = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val currency = remember { mutableStateOf("DKK") }
    var plan by remember { mutableStateOf("") }
    // The default plan is chosen until another is tapped.
    val chosenPlan = plan.ifBlank { model.plans.firstOrNull { it.isDefault }?.code.orEmpty() }
    SectionCard(title = "Business") { BusinessDetailsFields(businessName, legalName, cvr) }
    SectionCard(title = "Owner") { OwnerDetailsFields(ownerName, email, password, pin) }
    SectionCard(title = "Address") { AddressCurrencyFields(street, number, postal, city, currency) }
    SectionCard(title = "Plan") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection is compared against chosenPlan rather than plan, so the default pill shows
            // as selected before anything is tapped.
            model.plans.forEach { ChoicePill(it.name, it.code == chosenPlan, { plan = it.code }) }
        }
    }
    Banner(model)
    PrimaryButton("Create business", {
        // mapValues turns each MutableState into its current text, and the plan is then added with
        // the resolved chosenPlan, giving signUp one flat map of strings.
        val fields = mapOf(
            "businessName" to businessName, "legalName" to legalName, "cvr" to cvr, "ownerName" to ownerName,
            "email" to email, "password" to password, "pin" to pin, "street" to street, "number" to number,
            "postal" to postal, "city" to city, "currency" to currency,
        ).mapValues { it.value.value } + ("plan" to chosenPlan)
        model.signUp(fields) {}
    }, enabled = !model.busy)
    QuietButton("Back to sign in", { model.clearNote(); model.screen = Screen.Lock })
}

@Composable
private fun ProductsScreen(model: RegisterModel) = Page({ NavyHeader("Your products", model.merchantName) }) {
    // The form state is held here rather than in ProductsSection so that the Catalog's Edit links
    // and the card title can use the same states.
    val name = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val vatBps = remember { mutableStateOf(2500) }
    val editing = remember { mutableStateOf<String?>(null) }
    // The business code card shows only while model.createdCode is non-blank.
    if (model.createdCode.isNotBlank()) {
        SectionCard(title = "Your business code") {
            InfoRow("Business code", model.createdCode)
            Text("Staff sign in at the till with this code and the PIN.", color = Muted, fontSize = 13.sp)
        }
    }
    SectionCard(title = if (editing.value == null) "Add a product" else "Edit product") {
        ProductsSection(
            model, if (model.currency == "EUR") "Price, euro" else "Price, kr.",
            name, price, category, vatBps, editing,
        )
    }
    SectionCard(title = "Catalog") {
        if (model.products.isEmpty()) Text("No products yet.", color = Muted, fontSize = 14.sp)
        model.products.forEach { product ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(product.name, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${formatMinor(product.priceMinor, model.currency)} · ${vatLabel(product.vatRateBps)}",
                        color = Muted, fontSize = 13.sp,
                    )
                }
                // Edit copies the product into the form; minorToPrice turns the stored minor units
                // back into price text, and setting editing to the product id makes the next save
                // an update.
                LinkText("Edit", {
                    name.value = product.name
                    price.value = minorToPrice(product.priceMinor)
                    category.value = product.categoryName
                    vatBps.value = product.vatRateBps
                    editing.value = product.id
                })
                // Delete goes straight to the model with no confirmation step and is disabled
                // while a request runs.
                LinkText("Delete", { model.deleteCatalogProduct(product.id) {} }, color = Danger, enabled = !model.busy)
            }
        }
    }
    // finishSetup is the only way out of this screen shown here, and it is not disabled while the
    // model is busy.
    PrimaryButton("Go to the till", { model.finishSetup() })
}

@Composable
private fun TapSetupScreen(model: RegisterModel, requestPermissions: ((Boolean) -> Unit) -> Unit) =
    Page({ NavyHeader("Tap to Pay", model.merchantName) }) {
        SectionCard {
            TapSetupContent(model, requestPermissions)
            // The verification part shows only while card payments are not yet active.
            if (!model.cardsActive) TapSetupVerifyContent(model)
        }
        QuietButton("Back", { model.clearNote(); model.screen = Screen.Settings })
    }

@Composable
private fun TillScreen(model: RegisterModel) = Page({
    // A blank merchant name falls back to "aidafi", and the caption shows only while a reward
    // discount is taken off the payable amount.
    NavyHeader(
        model.merchantName.ifBlank { "aidafi" }, model.staffName,
        eyebrow = "To pay", big = formatMinor(model.payableMinor, model.currency),
        caption = if (model.loyaltyDiscountMinor > 0) "Reward taken off" else "",
    )
}) {
    val customPrice = remember { mutableStateOf("") }
    val customName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    // While loyalty shows, its part of the screen carries the note.
    if (!model.loyaltyActive) Banner(model)
    if (model.products.isNotEmpty()) {
        SectionCard {
            LazyVerticalGrid(
                GridCells.Fixed(2),
                Modifier.fillMaxWidth().height((((model.products.size + 1) / 2) * 84).dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                userScrollEnabled = false,
            ) {
                // Each cell gets the grid's item scope, its index and the whole product list.
                items(model.products.size) { index -> CatalogProductItem(this, index, model.products, model) }
            }
        }
    }
    SectionCard(title = "Custom amount") {
        TillScreenFields(model, customPrice, customName)
        SecondaryButton("Add amount", {
            // The inputs are cleared only if addCustom left the banner blank; a note from
            // addCustom keeps them so they can be corrected.
            model.addCustom(customName.value, customPrice.value)
            if (model.banner.isBlank()) { customPrice.value = ""; customName.value = "" }
        })
    }
    SectionCard(title = "Ticket") {
        if (model.lines.isEmpty()) Text("The ticket is empty.", color = Muted, fontSize = 14.sp)
        // Remove passes the line's index, so it acts on whatever line is at that position in
        // model.lines when it is tapped.
        model.lines.forEachIndexed { index, line ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${line.qty} × ${line.name}", color = Ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // The line total is computed here as quantity times unit price, so 2 × 2500 shows
                // 5000 minor units formatted for the currency.
                Text(formatMinor(line.qty * line.unitPriceMinor, model.currency), color = Ink, fontSize = 15.sp)
                LinkText("Remove", { model.removeLine(index) }, color = Danger)
            }
        }
        InfoRow("Total", formatMinor(model.totalMinor, model.currency))
        // The Reward and To pay rows appear only while a discount applies; otherwise the Total row
        // is the amount to pay.
        if (model.loyaltyDiscountMinor > 0) {
            InfoRow("Reward", "-" + formatMinor(model.loyaltyDiscountMinor, model.currency))
            InfoRow("To pay", formatMinor(model.payableMinor, model.currency))
        }
    }
    if (model.loyaltyActive) {
        SectionCard(title = "Loyalty") {
            LoyaltyOnTicketContent(model, phone, consent)
            // A blank member id means no customer is attached yet, so the Look up and Enrol
            // buttons show; once a member is attached, their details show instead.
            if (model.loyaltyMemberId.isBlank()) {
                SecondaryButton("Look up", {
                    model.lookupLoyalty(phone.value) { found ->
                        if (found == false) model.note("No member has that phone number. Enrol them with their consent.")
                    }
                }, enabled = !model.busy)
                SecondaryButton("Enrol", { model.enrolLoyalty(phone.value, consent.value) {} }, enabled = !model.busy)
            } else {
                InfoRow("Member", "•••• ${model.loyaltyPhoneLast4}")
                InfoRow("Progress", model.loyaltyProgress)
                if (model.loyaltyCanRedeem) {
                    ChoicePill("Use reward", model.loyaltyRedeem, { model.chooseLoyaltyReward(!model.loyaltyRedeem) })
                }
                // Forgetting clears both the model's customer and the local phone and consent
                // inputs, so the next lookup starts from empty fields.
                QuietButton("Forget customer", { model.clearLoyaltyCustomer(); phone.value = ""; consent.value = false })
            }
        }
    }
    PrimaryButton("Cash", { model.cash {} }, enabled = !model.busy)
    // tapPayReady decides from the amount to pay and the card status whether the Tap to Pay button
    // is offered.
    if (tapPayReady(model.payableMinor, model.cardsActive)) {
        SecondaryButton("Tap to Pay", { model.tapToPay {} }, enabled = !model.busy)
    }
    if (showCardsWaiting(model.cardsActive)) {
        Text("Cash works now. Cards stay off until this setup is finished.", color = Muted, fontSize = 13.sp)
        LinkText("Set up card payments", { model.openTapSetup() })
    }
    PayLinkSection(model)
}

@Composable
private fun PayLinkSection(model: RegisterModel) {
    // The open flag and the inputs are local, so Close only hides the form, and the typed values
    // stay while the till screen stays composed.
    var open by remember { mutableStateOf(false) }
    var hours by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    if (!open) {
        // beginPayLink runs before the form opens, and the form opens even if the model sets a
        // note.
        QuietButton("Send a payment link", { model.beginPayLink(); open = true })
        return
    }
    SectionCard(title = "Payment link") {
        // With nothing on the ticket the link is for an open amount.
        if (model.lines.isEmpty()) {
            Field("Link amount", amount, onValueChange = { amount = it }, numeric = true)
            Field("Description", description, onValueChange = { description = it })
        }
        Field("Customer email, optional", email, onValueChange = { email = it })
        Field("Expires in hours, optional", hours, onValueChange = { hours = it }, numeric = true)
        PrimaryButton("Send link", {
            // The hours text is trimmed and parsed, so " 24 " gives 24 while a blank or
            // non-numeric value gives null; the amount and description are sent even when their
            // fields are hidden, carrying whatever was typed earlier.
            model.sendPaymentLink(hours.trim().toIntOrNull(), email, description, amount) {}
        }, enabled = !model.busy, height = 52.dp)
        if (model.payLinkUrl.isNotBlank()) {
            Text(model.payLinkUrl, color = AidaBlue, fontSize = 14.sp)
            Text(model.payLinkSnippet, color = Muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton("Copy", { model.copyPayLink() }, Modifier.weight(1f))
                SecondaryButton("Share", { model.sharePayLink() }, Modifier.weight(1f))
            }
        }
        QuietButton("Close", { open = false })
    }
}

@Composable
private fun ReceiptsScreen(model: RegisterModel) = Page({ NavyHeader("Receipts", model.merchantName) }) {
    Banner(model)
    SectionCard(title = "Recent sales") {
        if (model.recent.isEmpty()) Text("No sales yet.", color = Muted, fontSize = 14.sp)
        model.recent.forEach { sale ->
            val total = formatMinor(sale.totalMinor, model.currency)
            Row(
                Modifier.fillMaxWidth()
                    .clickable { model.openReceipt(sale.id, "Receipt ${sale.receiptNumber}\nTotal $total") {} }
                    .padding(vertical = 8.dp),
            ) {
                Text("Receipt ${sale.receiptNumber}", color = Ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text(total, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

@Composable
private fun ReceiptScreen(model: RegisterModel) = Page({ NavyHeader(model.receiptTitle, model.merchantName) }) {
    SectionCard {
        Text(model.receiptText, color = Ink, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
    }
    // New sale only switches back to the till; nothing on this screen clears the ticket.
    PrimaryButton("New sale", { model.screen = Screen.Till })
}

@Composable
private fun SettingsScreen(model: RegisterModel) = Page({ NavyHeader("Settings", model.merchantName) }) {
    // The counted cash goes to closeShift as raw text, and parsing is left to the model.
    var counted by remember { mutableStateOf("") }
    Banner(model)
    SectionCard(title = "Business") {
        InfoRow("Business", model.merchantName)
        InfoRow("Business code", model.businessCode)
        InfoRow("Staff", model.staffName)
        InfoRow("Card payments", model.cardStatus, if (model.cardsActive) AidaBlue else Danger)
        if (!model.cardsActive) {
            SecondaryButton("Set up card payments", { model.openPayments {} }, enabled = !model.busy)
        }
        SecondaryButton("Tap to Pay", { model.openTapSetup() })
        // The owner sign-in button is offered only while no owner is signed in.
        if (!model.ownerSignedIn) SecondaryButton("Owner sign-in", { model.askOwnerSignIn() })
    }
    SectionCard(title = "Close the shift") {
        Field("Counted cash", counted, onValueChange = { counted = it }, numeric = true)
        PrimaryButton("Close shift", { model.closeShift(counted) {} }, enabled = !model.busy, height = 52.dp)
    }
    QuietButton("Sign out", { model.signOut() }, color = Danger)
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun PaymentsScreen(model: RegisterModel) = Column(Modifier.fillMaxSize()) {
    NavyHeader("Card payments", model.merchantName, trailing = {
        QuietButton("Back", { model.screen = model.paymentsReturn }, color = OnNavyMuted)
    })
    Banner(model)
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // connect.html calls the bridge by this name.
                addJavascriptInterface(ConnectBridge(model, this), "AidaConnect")
                // The page's HTML comes from model.connectHtml, and the base URL gives it an https
                // origin against which its relative URLs resolve.
                loadDataWithBaseURL("https://connect.aidafi.local/", model.connectHtml, "text/html", "utf-8", null)
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}
