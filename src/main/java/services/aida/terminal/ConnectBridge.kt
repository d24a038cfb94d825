package services.aida.terminal

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * JavaScript bridge for the WebView: the page asks the native code for a
 * connect secret, which is handed back through a window callback.
 */
internal class ConnectBridge(
    private val model: RegisterModel,
    private val webView: WebView
) {
    @JavascriptInterface
    fun requestSecret() {
        model.freshConnectSecret { secret, message ->
            val script = if (secret != null) {
                "window.__resolveSecret && window.__resolveSecret(${JSONObject.quote(secret)})"
            } else {
                "window.__rejectSecret && window.__rejectSecret(new Error(${
                    JSONObject.quote(message ?: "Card setup could not start.")
                }))"
            }
            // JavaScript interface calls arrive off the UI thread, and evaluateJavascript must run
            // on the WebView's thread, hence the post.
            webView.post { webView.evaluateJavascript(script, null) }
        }
    }

    @JavascriptInterface
    fun onExit() {
        // The page was left: re-sync payment status.
        model.refreshPayments {}
    }
}
