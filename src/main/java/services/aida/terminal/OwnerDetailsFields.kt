/*
 * Collects the owner's account details in four text fields, and each edit is written into a
 * MutableState the caller owns.
 */
package services.aida.terminal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/** The owner's name, email, password and till PIN. */
@Composable
fun ColumnScope.OwnerDetailsFields(
  ownerNameState: MutableState<String>,
  emailState: MutableState<String>,
  passwordState: MutableState<String>,
  pinState: MutableState<String>,
) {
  var ownerName by ownerNameState
  Field("Your name", ownerName, onValueChange = { ownerName = it })
  var email by emailState
  Field("Email", email, onValueChange = { email = it })
  var password by passwordState
  Field("Password", password, secret = true, onValueChange = { password = it })
  var pin by pinState
  // An edit longer than four characters is dropped whole, so pasting "12345" leaves the previous
  // PIN unchanged. Shorter input, including empty, is kept, and this handler does not check that
  // the characters are digits.
  Field("Till PIN", pin, secret = true, numeric = true, onValueChange = {
    if (it.length <= 4) pin = it
  })
}
