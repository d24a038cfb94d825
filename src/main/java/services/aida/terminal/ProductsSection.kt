/*
 * Renders the add-or-edit product form that ProductsScreen places in its card, and shows the owner
 * sign-in instead until the owner is signed in. The form values arrive as MutableStates owned by
 * ProductsScreen, so its Edit links can fill the same fields this section edits, saves and resets.
 * Saving hands the fields to model.saveCatalogProduct, and the form clears only afterwards, once
 * the model's banner reports success.
 */
package services.aida.terminal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Form state is owned by ProductsScreen and shared with this section.
@Composable
internal fun ColumnScope.ProductsSection(
    model: RegisterModel,
    priceLabel: String,
    nameState: MutableState<String>,
    priceState: MutableState<String>,
    categoryState: MutableState<String>,
    vatBpsState: MutableState<Int>,
    editingState: MutableState<String?>,
) {
    // Writes go through the delegates into the MutableStates owned by ProductsScreen, so edits
    // stay in its state rather than in this section.
    var name by nameState
    var price by priceState
    var category by categoryState
    var vatBps by vatBpsState
    var editing by editingState
    Text("Name, price, and VAT match the desktop register. Category is optional.", color = Muted, fontSize = 14.sp)
    // Until the owner is signed in, only the sign-in fields and the hint above show, so no product
    // can be saved from this section.
    if (!model.ownerSignedIn) {
        OwnerSignIn(model)
    } else {
        Field("Name", name, onValueChange = { name = it })
        Field(priceLabel, price, onValueChange = { price = it })
        Field("Category, optional", category, onValueChange = { category = it })
        Text("VAT", color = Muted, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // VAT is in basis points, so 2500 is 25% and 0 is 0%. A pill shows as selected only
            // when vatBps equals its value exactly.
            listOf(2500 to "25%", 0 to "0%").forEach { (bps, label) ->
                ChoicePill(label, vatBps == bps, { vatBps = bps })
            }
        }
        // The hint shows only for the 25% choice; choosing 0% hides it.
        if (vatBps == 2500) Text("incl. 25% VAT, included in the price.", color = Muted, fontSize = 13.sp)
        Banner(model)
        // The label follows editing, which holds the id that ProductsScreen's Edit link copied in,
        // or null for a new product.
        PrimaryButton(
            if (editing == null) "Save product" else "Update product",
            {
                // A null editing value saves a new product; a non-null value updates that product.
                model.saveCatalogProduct(editing, name, price, category, vatBps) {
                    // Clear the form only when the save succeeded.
                    if (model.banner.startsWith("Saved")) {
                        // Success is read from the banner text, so if the model's success wording
                        // stopped starting with "Saved", the form would keep its values after
                        // every save.
                        name = ""
                        price = ""
                        category = ""
                        // The form resets to 2500, the 25% choice.
                        vatBps = 2500
                        // Clearing editing also turns the card title in ProductsScreen back to
                        // "Add a product" and the button back to "Save product".
                        editing = null
                    }
                }
            },
            enabled = !model.busy,
            height = 52.dp,
        )
        // The button only shows while a product is being edited, since a new-product form has no
        // edit mode to leave.
        if (editing != null) {
            QuietButton("New product", {
                // This leaves edit mode and drops any unsaved input without saving.
                editing = null
                name = ""
                price = ""
                category = ""
                vatBps = 2500
            })
        }
    }
}
