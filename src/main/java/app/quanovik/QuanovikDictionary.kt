package app.quanovik

import android.content.Context
import android.util.Log
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the private-dictionary endpoints: GET/POST/DELETE /api/dictionary,
 * authenticated with the `Authorization: Bearer <token>` stored in [AuthStore].
 * Calls are synchronous.
 */
object QuanovikDictionary {
    private const val TAG = "DictionaryClient"

    sealed class Outcome {
        data class Success(val terms: List<String>) : Outcome()
        /** Server rejected the bearer (401, or no session saved at all) — session expired. */
        object AuthExpired : Outcome()
        /** Duplicate term (409). */
        object Duplicate : Outcome()
        /** Term not found (404). */
        object NotFound : Outcome()
        /** 422 — the server rejected the request as invalid. */
        data class Invalid(val msg: String) : Outcome()
        data class Network(val msg: String) : Outcome()
    }

    private val http = QuanovikHttp.client

    /** GET /api/dictionary -> [Outcome.Success] with the caller's current terms. */
    fun list(ctx: Context): Outcome =
        call(ctx, method = "GET", body = null)

    /** POST /api/dictionary {term}. */
    fun add(ctx: Context, term: String): Outcome =
        call(ctx, method = "POST", body = JSONObject().put("term", term))

    /** DELETE /api/dictionary {term}. */
    fun remove(ctx: Context, term: String): Outcome =
        call(ctx, method = "DELETE", body = JSONObject().put("term", term))

    private fun call(ctx: Context, method: String, body: JSONObject?): Outcome {
        // With no saved token, no request is made and the result matches a 401.
        val token = AuthStore.token(ctx) ?: return Outcome.AuthExpired
        val url = "${BuildConfig.BACKEND_URL}/api/dictionary"
        val builder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
        // Any other method string leaves the builder on OkHttp's default GET.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post((body?.toString() ?: "{}").toRequestBody("application/json".toMediaType()))
            "DELETE" -> builder.delete((body?.toString() ?: "{}").toRequestBody("application/json".toMediaType()))
        }

        return try {
            // use closes the response, so each branch may read the body only once.
            http.newCall(builder.build()).execute().use { resp -> handleResponse(resp, method, url) }
        } catch (e: IOException) {
            Log.w(TAG, "$method $url failed", e)
            Outcome.Network(e.localizedMessage ?: "сеть недоступна")
        }
    }

    private fun handleResponse(resp: Response, method: String, url: String): Outcome = when (resp.code) {
        200 -> {
            // An empty body parses as {}, and a missing "terms" array yields an empty list.
            val json = JSONObject(resp.body?.string()?.ifBlank { null } ?: "{}")
            val arr = json.optJSONArray("terms") ?: JSONArray()
            Outcome.Success(List(arr.length()) { i -> arr.getString(i) })
        }
        401 -> Outcome.AuthExpired
        404 -> Outcome.NotFound
        409 -> Outcome.Duplicate
        422 -> {
            // Map the server's error text to a localized message by keywords;
            // otherwise surface the server's text as is.
            val text = resp.body?.string() ?: ""
            // Uses the "error" field when the body is a JSON object; otherwise the whole text is
            // used.
            val errorText = try { JSONObject(text).optString("error", text) } catch (_: Exception) { text }
            val lower = errorText.lowercase()
            // Checks run in order and the first match wins, so "too long, max 64" matches "long"
            // before "max" and yields the length message.
            val msg = when {
                "empty" in lower || "blank" in lower -> "Термин не может быть пустым."
                "long" in lower || "64" in lower -> "Термин длиннее 64 символов."
                "limit" in lower || "max" in lower || "100" in lower -> "Достигнут лимит 100 терминов."
                else -> errorText
            }
            Outcome.Invalid(msg)
        }
        else -> {
            // Every other status, including 5xx, is reported as a network failure.
            Log.w(TAG, "$method $url -> HTTP ${resp.code}")
            Outcome.Network("HTTP ${resp.code}")
        }
    }
}
