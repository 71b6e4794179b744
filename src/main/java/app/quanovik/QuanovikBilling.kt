/*
 * Reads and changes the signed-in user's billing state through the backend's billing endpoints.
 * Each public call first takes a bearer token from AuthStore and, if none is stored, returns null
 * without any network request. Otherwise it sends a synchronous OkHttp call against
 * BuildConfig.BACKEND_URL on the shared client and maps the JSON reply into the nested data
 * classes. A non-2xx status, an absent body or an IOException also gives null, so callers must
 * treat null as "no answer" rather than as a real value.
 */
package app.quanovik

import android.content.Context
import android.util.Log
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object QuanovikBilling {
    private const val TAG = "BillingClient"
    private val JSON_TYPE = "application/json".toMediaType()

    /**
     * Reuses the client held by QuanovikHttp rather than building a new one per call, so its
     * settings apply to every request here.
     */
    private val http: OkHttpClient = QuanovikHttp.client

    /**
     * Audio allowance in seconds; dailyAudioSeconds is null when the reply has no daily limit
     * value.
     */
    data class Quota(
        val monthlyAudioSeconds: Long,
        val usedAudioSeconds: Long,
        val remainingAudioSeconds: Long,
        val dailyAudioSeconds: Long?,
        val dailyUsedAudioSeconds: Long,
        val quotaHuman: String?,
    )

    /**
     * Pay-as-you-go state, with money amounts in kopeks as the field names state.
     */
    data class Payg(
        val available: Boolean,
        val enabled: Boolean,
        val usedKopeksThisMonth: Long,
        val monthlyCapKopeks: Long,
        val kopeksPerMinute: Long,
    )

    data class Status(
        val plan: String,
        val activeUntil: Long?,
        val legacyUnlimited: Boolean,
        val quota: Quota,
        val payg: Payg,
        val prices: Prices,
    )

    /**
     * The lite prices are nullable because they are read only when their keys exist, while the
     * other prices are required.
     */
    data class Prices(
        val liteMonthly: Long?,
        val liteYearly: Long?,
        val proMonthly: Long,
        val proYearly: Long,
        val ultraMonthly: Long,
        val ultraYearly: Long,
        val enterpriseSeat: Long,
    )

    /**
     * Blocks the calling thread until the reply arrives, since execute() is synchronous.
     */
    fun status(ctx: Context): Status? {
        val token = AuthStore.token(ctx) ?: return null
        val req = Request.Builder()
            .url("${BuildConfig.BACKEND_URL}/billing/status")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        return try {
            // use closes the response on every path, including the early return null for a non-2xx
            // status.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                val j = JSONObject(body)
                val q = j.getJSONObject("quota")
                val p = j.getJSONObject("payg")
                val pr = j.getJSONObject("prices")
                // Keys read with get* must be present. Some fields have fallbacks instead:
                // active_until becomes null when it is absent or JSON null, legacy_unlimited
                // defaults to false and daily_used_audio_seconds defaults to 0. A quota_human that
                // is blank, for example "  ", becomes null.
                Status(
                    plan = j.getString("plan"),
                    activeUntil = if (j.isNull("active_until")) null else j.getLong("active_until"),
                    legacyUnlimited = j.optBoolean("legacy_unlimited", false),
                    quota = Quota(
                        monthlyAudioSeconds = q.getLong("monthly_audio_seconds"),
                        usedAudioSeconds = q.getLong("used_audio_seconds"),
                        remainingAudioSeconds = q.getLong("remaining_audio_seconds"),
                        dailyAudioSeconds = if (q.isNull("daily_audio_seconds")) null else q.getLong("daily_audio_seconds"),
                        dailyUsedAudioSeconds = q.optLong("daily_used_audio_seconds", 0L),
                        quotaHuman = if (q.isNull("quota_human")) null else q.optString("quota_human").takeIf { it.isNotBlank() },
                    ),
                    payg = Payg(
                        available = p.getBoolean("available"),
                        enabled = p.getBoolean("enabled"),
                        usedKopeksThisMonth = p.getLong("used_kopeks_this_month"),
                        monthlyCapKopeks = p.getLong("monthly_cap_kopeks"),
                        kopeksPerMinute = p.getLong("kopeks_per_minute"),
                    ),
                    prices = Prices(
                        liteMonthly = if (pr.has("lite_monthly")) pr.getLong("lite_monthly") else null,
                        liteYearly = if (pr.has("lite_yearly")) pr.getLong("lite_yearly") else null,
                        proMonthly = pr.getLong("pro_monthly"),
                        proYearly = pr.getLong("pro_yearly"),
                        ultraMonthly = pr.getLong("ultra_monthly"),
                        ultraYearly = pr.getLong("ultra_yearly"),
                        enterpriseSeat = pr.getLong("enterprise_seat"),
                    ),
                )
            }
        } catch (e: IOException) {
            // Only IOException is caught, so failures here are logged and reported as null.
            Log.w(TAG, "status failed", e)
            null
        }
    }

    /**
     * Returns the server's confirmed flag, which can differ from the requested one, or null on any
     * failure.
     */
    fun setPaygEnabled(ctx: Context, enabled: Boolean): Boolean? {
        val token = AuthStore.token(ctx) ?: return null
        // Sends a body such as {"enabled":true}.
        val body = JSONObject().apply { put("enabled", enabled) }.toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder()
            .url("${BuildConfig.BACKEND_URL}/billing/payg/toggle")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        return try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "payg toggle HTTP ${resp.code}")
                    return null
                }
                val raw = resp.body?.string() ?: return null
                // If the reply lacks "enabled", this falls back to the requested value. For
                // example, a request with true and a reply body of {} returns true.
                JSONObject(raw).optBoolean("enabled", enabled)
            }
        } catch (e: IOException) {
            Log.w(TAG, "payg toggle failed", e)
            null
        }
    }

    /**
     * Built from camelCase keys in the checkout reply, unlike the snake_case keys that status()
     * reads.
     */
    data class CheckoutSession(
        val paymentId: String,
        val redirectUrl: String,
        val provider: String,
        val plan: String,
        val amountKopeks: Long,
    )

    /**
     * Posts {"plan": plan} and needs all five session fields in the reply.
     */
    fun checkout(ctx: Context, plan: String): CheckoutSession? {
        val token = AuthStore.token(ctx) ?: return null
        val body = JSONObject().apply { put("plan", plan) }.toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder()
            .url("${BuildConfig.BACKEND_URL}/billing/checkout")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        return try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // Logs at most the first 120 characters of the error body before returning
                    // null.
                    Log.w(TAG, "checkout HTTP ${resp.code}: ${resp.body?.string()?.take(120)}")
                    return null
                }
                val raw = resp.body?.string() ?: return null
                val j = JSONObject(raw)
                CheckoutSession(
                    paymentId = j.getString("paymentId"),
                    redirectUrl = j.getString("redirectUrl"),
                    provider = j.getString("provider"),
                    plan = j.getString("plan"),
                    amountKopeks = j.getLong("amountKopeks"),
                )
            }
        } catch (e: IOException) {
            // Network errors are logged and mapped to null, the same as in the other calls.
            Log.w(TAG, "checkout failed", e)
            null
        }
    }
}
