package services.aida.terminal

import android.content.Context

/**
 * Simple persistence for the staff + register session and the per-business setup and
 * tap-to-pay flags. Backed by SharedPreferences.
 */
class SessionStore(context: Context) {

    private val prefs = context.getSharedPreferences("aida", Context.MODE_PRIVATE)

    /**
     * Writing null removes the key; apply() writes in the background.
     */
    var staffToken: String?
        get() = prefs.getString("staffToken", null)
        set(value) { prefs.edit().putString("staffToken", value).apply() }

    var ownerToken: String?
        get() = prefs.getString("ownerToken", null)
        set(value) { prefs.edit().putString("ownerToken", value).apply() }

    var businessCode: String?
        get() = prefs.getString("businessCode", null)
        set(value) { prefs.edit().putString("businessCode", value).apply() }

    var registerId: String?
        get() = prefs.getString("registerId", null)
        set(value) { prefs.edit().putString("registerId", value).apply() }

    /**
     * Only the staff session is dropped; ownerToken, businessCode and the per-business flags stay.
     */
    fun clearStaff() { prefs.edit().remove("staffToken").remove("registerId").apply() }

    /** True once setup has been marked done for this business on this device. */
    fun setupDone(code: String): Boolean = prefs.getBoolean(setupKey(code), false)
    fun markSetupDone(code: String) {
        // A blank code is never written, so setupDone on a blank code always reads back false.
        if (code.isNotBlank()) prefs.edit().putBoolean(setupKey(code), true).apply()
    }

    /** True once tap-to-pay has been marked ready for this business on this device. */
    fun tapReady(code: String): Boolean = prefs.getBoolean(tapKey(code), false)
    fun markTapReady(code: String) {
        if (code.isNotBlank()) prefs.edit().putBoolean(tapKey(code), true).apply()
    }

    /**
     * Codes are trimmed and lowercased, so " Shop1" and "shop1" share one setup flag and one tap
     * flag on this device.
     */
    private fun setupKey(code: String) = "setup:${code.trim().lowercase()}"
    private fun tapKey(code: String) = "tap:${code.trim().lowercase()}"
}
