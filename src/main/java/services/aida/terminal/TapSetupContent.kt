/*
 * Builds the Tap to Pay setup screen from a RegisterModel: an optional status line, the owner
 * sign-in section until ownerSignedIn is true, a banner, then buttons that enable Tap to Pay or
 * open NFC settings.
 */
package services.aida.terminal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tap to Pay setup: owner sign-in when needed, then enabling Tap to Pay and NFC. */
@Composable
fun ColumnScope.TapSetupContent(
  model: RegisterModel,
  requestPermissions: ((Boolean) -> Unit) -> Unit,
) {
  Text(
    "This checks the Stripe account and the Terminal location, then asks for location access. NFC has to be on. Cash stays available.",
    color = Muted,
    fontSize = 14.sp,
  )
  // The status line appears only once tapStatus has non-blank text.
  if (model.tapStatus.isNotBlank()) {
    Text(
      model.tapStatus,
      color = AidaBlue,
      fontSize = 18.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }

  if (!model.ownerSignedIn) {
    PrimaryButton("Owner sign-in", onClick = { model.askOwnerSignIn() }, enabled = !model.busy, height = 52.dp)
    OwnerSignIn(model)
  }

  Banner(model)

  // The permission request runs first, and its granted result is passed to enableTap with an empty
  // completion callback.
  PrimaryButton(
    text = if (model.busy) "Checking…" else "Enable Tap to Pay",
    onClick = { requestPermissions { granted -> model.enableTap(granted) {} } },
    enabled = !model.busy,
  )
  QuietButton("Turn on NFC", onClick = { model.openNfcSettings() })
}
