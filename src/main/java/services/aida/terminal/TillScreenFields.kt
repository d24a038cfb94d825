/*
 * Two text fields bound to caller-owned state, so the caller reads the typed amount and name.
 */
package services.aida.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TillScreenFields(
    model: RegisterModel,
    customPrice: MutableState<String>,
    customName: MutableState<String>,
) {
    // The label says euro only for EUR; any other currency gets kr.
    Field(
        if (model.currency == "EUR") "Amount, euro" else "Amount, kr.",
        value = customPrice.value,
        onValueChange = { customPrice.value = it },
    )
    Field(
        "Name, optional",
        value = customName.value,
        onValueChange = { customName.value = it },
    )
}
