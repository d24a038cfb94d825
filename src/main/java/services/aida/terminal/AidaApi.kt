/*
 * Sends GET and POST requests to a configurable base URL and turns every response body into a
 * JSONObject. Both public methods go through call, which adds a bearer header when the token is
 * non-blank. HTTP failures come back as JSON rather than exceptions, while errors raised by
 * OkHttp's execute still propagate.
 */
package services.aida.terminal

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Minimal JSON client for aidafi's own API.
 */
class AidaApi(private val base: String = System.getProperty("aida.api.base") ?: "https://aida-pos-api.example/api/v1") {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    fun get(path: String, token: String? = null): JSONObject = call("GET", path, null, token)

    fun post(path: String, body: JSONObject, token: String? = null): JSONObject =
        call("POST", path, body, token)

    private fun call(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        // The path is joined after a slash, so a base "…/api/v1" with path "sales" becomes
        // "…/api/v1/sales".
        val request = Request.Builder().url("$base/$path")
        if (!token.isNullOrBlank()) request.header("Authorization", "Bearer $token")
        when (method) {
            "POST" -> request.post(
                (body ?: JSONObject()).toString().toRequestBody(jsonType)
            )
            else -> request.get()
        }
        client.newCall(request.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An empty or unparsable body becomes an empty object.
            val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }
                .getOrElse { JSONObject() }
            // The generic ok=false and error are added only when the server's JSON lacks an
            // "error" key, so any message from the server is kept.
            if (!response.isSuccessful && !json.has("error")) {
                json.put("ok", false)
                json.put("error", "The register could not reach aidafi.")
            }
            return json
        }
    }
}
