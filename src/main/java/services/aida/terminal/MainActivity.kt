/*
 * Hosts the register screen. It builds a RegisterModel bound to this activity, restores a saved
 * staff session when a token is stored, and renders AidaApp with the model and the permission
 * request function. Permission requests go through one launcher registered when the activity is
 * constructed. The caller's callback waits in afterPermissions until the result arrives.
 */
package services.aida.terminal

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    private lateinit var model: RegisterModel
    /**
     * Holds one pending callback only, so a second request made before the first result replaces
     * it.
     */
    private var afterPermissions: ((Boolean) -> Unit)? = null

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result.values.all { it }
        afterPermissions?.invoke(granted)
        // Cleared so a later result cannot call an old callback again.
        afterPermissions = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = RegisterModel(this)

        if (!model.store.staffToken.isNullOrBlank()) {
            // A staff session was saved: restore it.
            model.restore {}
        }

        setContent {
            AidaApp(
                model,
                ::requestReaderPermissions
            )
        }
    }

    /**
     * Asks only for the reader permissions not yet granted, then tells [then]
     * whether all of them were granted.
     */
    private fun requestReaderPermissions(then: (Boolean) -> Unit) {
        val needed = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }

        if (needed.isEmpty()) {
            then(true)
            return
        }
        afterPermissions = then
        permissionLauncher.launch(needed.toTypedArray())
    }
}
