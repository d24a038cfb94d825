/*
 * Renders a short notice and a verify button inside a column, sending the user into the payments
 * flow.
 */
package services.aida.terminal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.TapSetupVerifyContent(
    model: RegisterModel,
) {
    Text(
        "Finish verifying your business before taking cards. Cash still works.",
        color = Muted,
        fontSize = 13.sp,
    )
    // Disabled while model.busy; it returns to TapSetup afterward and runs nothing on completion.
    SecondaryButton(
        "Verify the business",
        onClick = {
            model.openPayments(
                returnTo = Screen.TapSetup,
                done = {},
            )
        },
        enabled = !model.busy,
    )
}
