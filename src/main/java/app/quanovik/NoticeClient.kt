package app.quanovik

import android.content.Context
import android.net.Uri
import android.util.Log
import okhttp3.Request
import org.json.JSONObject

/** Fetches the current notice from `GET /preview-config`. Returns a [Notice]
 * when the server provides a valid one; null otherwise. */
object NoticeClient {
    private const val TAG = "NoticeClient"
    private const val PREFS = "quanovik-notice"
    private const val KEY_DISMISSED = "dismissed_ids"

    data class Notice(
        val id: String,
        val text: String,
        val actionLabel: String?,
        val actionUrl: String?,
        val dismissible: Boolean,
    )

    /** Blocking network call — run off the main thread (Dispatchers.IO). */
    fun fetch(ctx: Context): Notice? {
        /**
         * Without a stored token no request is made, and the result is the same as having no
         * notice.
         */
        val token = AuthStore.token(ctx) ?: return null
        try {
            val request = Request.Builder()
                .url("${BuildConfig.BACKEND_URL}/preview-config")
                .header("Authorization", "Bearer $token")
                .get().build()
            QuanovikHttp.client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                val notice = JSONObject(body).optJSONObject("notice") ?: return null
                // The ifEmpty lambda returns from fetch, so a blank id or text discards the whole
                // notice.
                val id = notice.optString("id").ifEmpty { return null }
                val text = notice.optString("text").ifEmpty { return null }
                val actionUrl = notice.optString("action_url").ifEmpty { null }
                    ?.takeIf { it.isHttpUrl() }
                // A label is kept only when an http/https URL survived the check above. Otherwise
                // both are null.
                val actionLabel = if (actionUrl != null) notice.optString("action_label").ifEmpty { null } else null
                // dismissible defaults to true when the server omits it.
                return Notice(id, text, actionLabel, actionUrl, notice.optBoolean("dismissible", true))
            }
        } catch (e: Exception) {
            // Network, HTTP-body and JSON errors all end as null, indistinguishable from "no
            // notice".
            Log.d(TAG, "fetch failed", e); return null
        }
    }

    // Only http/https action URLs are accepted, so the banner can't open
    // file:// or content:// URIs.
    private fun String.isHttpUrl(): Boolean {
        val scheme = Uri.parse(this).scheme?.lowercase() ?: return false
        return scheme == "http" || scheme == "https"
    }

    // ---- Local dismissal state (per-ID, persists across sessions) ----------

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Dismissed IDs are never pruned, so a notice reusing an old ID stays hidden.
     */
    fun isDismissed(ctx: Context, id: String): Boolean =
        prefs(ctx).getStringSet(KEY_DISMISSED, emptySet())?.contains(id) == true

    fun markDismissed(ctx: Context, id: String) {
        // The set is copied because the one returned by getStringSet must not be modified in
        // place.
        val set = prefs(ctx).getStringSet(KEY_DISMISSED, emptySet())?.toMutableSet() ?: mutableSetOf()
        set.add(id)
        prefs(ctx).edit().putStringSet(KEY_DISMISSED, set).apply()
    }
}
