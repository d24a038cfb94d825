/*
 * Shows the business address fields and a currency choice inside the caller's column. Each value
 * lives in a MutableState the caller passes in, and every edit is written straight back to it.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Where the business is and what it bills in. */
@Composable
fun ColumnScope.AddressCurrencyFields(
  streetState: MutableState<String>,
  numberState: MutableState<String>,
  postalState: MutableState<String>,
  cityState: MutableState<String>,
  currencyState: MutableState<String>,
) {
  var street by streetState
  Field("Street", street, onValueChange = { street = it })
  var number by numberState
  Field("Number", number, onValueChange = { number = it })
  var postal by postalState
  // Only the postcode passes numeric = true. The handler still stores whatever text Field reports.
  Field("Postcode", postal, numeric = true, onValueChange = { postal = it })
  var city by cityState
  Field("City", city, onValueChange = { city = it })

  Text("Currency", color = Muted, fontSize = 13.sp)
  var currency by currencyState
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Only DKK and EUR are offered. If the state holds any other value, both pills show as
    // unselected.
    listOf("DKK", "EUR").forEach { option ->
      ChoicePill(option, selected = currency == option, onClick = { currency = option })
    }
  }
}
