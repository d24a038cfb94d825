/*
 * Lays out the loyalty inputs: a phone field, a consent checkbox with its wording, then the
 * model's banner. The phone and consent values are held in states passed in by the caller. What
 * the user types or ticks is written straight into those states, so the caller reads the results
 * there.
 */
package services.aida.terminal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp

/** Phone number field with the customer's loyalty consent checkbox. */
@Composable
internal fun LoyaltyOnTicketContent(model: RegisterModel, phoneState: MutableState<String>, consentState: MutableState<Boolean>) {
    // These are delegated properties, so each assignment writes the caller's state and recomposes
    // its readers.
    var phone by phoneState
    var consent by consentState
    Field("Phone number", phone, onValueChange = { phone = it })
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The box starts as whatever the caller's state holds. Nothing here links it to the phone
        // value.
        Checkbox(
            checked = consent,
            onCheckedChange = { consent = it },
            colors = CheckboxDefaults.colors(
                checkedColor = AidaBlue,
            ),
        )
        Text(
            "The customer agrees to the business storing their phone number for loyalty.",
            color = Muted, fontSize = 13.sp,
        )
    }
    // The banner comes from the model and is drawn below the consent row.
    Banner(model)
}
