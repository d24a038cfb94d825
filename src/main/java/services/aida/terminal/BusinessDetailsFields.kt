/*
 * Shows a note that cards wait for payments setup, then three text fields that write each edit
 * back into a MutableState the caller owns.
 */
package services.aida.terminal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp

/** Business name, legal name, CVR. */
@Composable
fun ColumnScope.BusinessDetailsFields(
  businessNameState: MutableState<String>,
  legalNameState: MutableState<String>,
  cvrState: MutableState<String>,
) {
  Text("Cards wait until payments setup is finished.", color = Muted, fontSize = 14.sp)
  var businessName by businessNameState
  Field("Business name", businessName, onValueChange = { businessName = it })
  var legalName by legalNameState
  Field("Legal name", legalName, onValueChange = { legalName = it })
  var cvr by cvrState
  // The label marks CVR as optional, and the text is stored as typed, empty included.
  Field("CVR, if you have one", cvr, onValueChange = { cvr = it })
}
