/*
 * Draws one catalog tile for the product at the given index. The tile shows the name, the price
 * formatted in the model's currency, and a VAT note line. Tapping anywhere on the tile adds that
 * product to the model.
 */
package services.aida.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CatalogProductItem(
    scope: LazyGridItemScope,
    index: Int,
    items: List<ProductRow>,
    model: RegisterModel,
) {
    // The row is read by index, so an index outside items throws.
    val row = items[index]
    // Background comes before clickable and padding, so both the colour and the tap area cover the
    // padded edges of the tile.
    Column(
        modifier = Modifier
            .background(PageGrey, CardShape)
            .clickable { model.addProduct(row) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // A long name is cut to one line, so the tile height stays fixed.
        Text(row.name, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(
            formatMinor(row.priceMinor, model.currency),
            modifier = Modifier.padding(top = 2.dp),
            color = AidaBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
        // A blank line keeps tiles of equal height when no VAT note is shown.
        Text(if (row.vatRateBps == 2500) "incl. 25% VAT" else " ", color = Muted, fontSize = 11.sp)
    }
}
