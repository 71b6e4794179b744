package app.quanovik

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Drains [PendingQueue] in the background. Stateless except for a
 * single in-flight flag so overlapping calls don't double-upload.
 *
 * Design:
 *  - `start(ctx)` (idempotent) launches a drain right away and then
 *    every 60s, and registers a network callback that kicks a drain
 *    as soon as a network becomes available.
 *  - Each pass walks the queue in list order. Every record is uploaded
 *    via OkHttp multipart; on success the text goes to the clipboard,
 *    is committed to history, the record is removed from the queue and
 *    a short toast with a preview is shown. On IOException (network
 *    down, 401, 5xx/408/429) the retry counter is bumped and the rest
 *    of the queue is left for the next pass; on other failures the
 *    counter is bumped and the pass goes on with the next record.
 *
 * Listeners are kept in a simple list; each one receives the current
 * queue size after a drain.
 */
object PendingRunner {
    private const val TAG = "PendingRunner"

    private val inFlight = AtomicBoolean(false)
    private var connCallback: ConnectivityManager.NetworkCallback? = null
    private var job: Job? = null

    /** Change-listener registry. Each listener gets the queue size
     *  whenever the listeners are notified. */
    private val listeners = mutableListOf<(Int) -> Unit>()
    fun addListener(l: (Int) -> Unit): Unit { synchronized(listeners) { listeners.add(l) } }
    fun removeListener(l: (Int) -> Unit): Unit { synchronized(listeners) { listeners.remove(l) } }

    /** Cached count seen at the previous notify, used to detect growth. */
    @Volatile private var lastCachedCount = 0

    private fun notifyListeners(ctx: Context) {
        val total = PendingQueue.count(ctx)
        // Listeners are called on a copy outside the lock, so a listener may add or remove
        // listeners without a ConcurrentModificationException.
        val snapshot = synchronized(listeners) { listeners.toList() }
        for (fn in snapshot) fn(total)
        // Drive the cached-records notification: refresh it when the
        // cached count grew, clear it once the count drops to zero.
        val cached = PendingQueue.cachedCount(ctx)
        when {
            cached > lastCachedCount -> {
                // Count grew — refresh the notification with the new total.
                PendingNotifier.notifyCached(ctx, cached)
            }
            // Nothing cached any more — clear the notification.
            cached == 0 -> PendingNotifier.clear(ctx)
        }
        // This is stored on every notify, so growth is measured against the last value, not the
        // peak. For example, 3 then 1 then 2 refreshes the notification at 2, because 2 > 1.
        lastCachedCount = cached
    }

    /**
     * Start a drain loop that runs immediately and then every 60s,
     * plus a network-availability callback that kicks a drain when a
     * network with internet capability becomes available.
     * Idempotent — each part is only set up once.
     */
    fun start(ctx: Context) {
        val appCtx = ctx.applicationContext
        if (job == null) {
            job = CoroutineScope(Dispatchers.IO).launch {
                // Initial tick, then the periodic rhythm.
                runOnce(appCtx)
                while (true) {
                    delay(60_000)
                    runOnce(appCtx)
                }
            }
        }
        if (connCallback == null) {
            try {
                val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                val cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        Log.i(TAG, "network available — kicking pending retry")
                        // This moves the drain off the connectivity callback thread. If a pass is
                        // already running, the inFlight check makes this one return at once.
                        CoroutineScope(Dispatchers.IO).launch { runOnce(appCtx) }
                    }
                }
                cm.registerNetworkCallback(request, cb)
                // The field is set only after registration succeeds, so a failed registration is
                // tried again on the next start.
                connCallback = cb
            } catch (e: Exception) {
                Log.w(TAG, "network callback registration failed", e)
            }
        }
    }

    /** Fire-and-forget single drain on the IO dispatcher. */
    fun kick(ctx: Context) {
        val appCtx = ctx.applicationContext
        CoroutineScope(Dispatchers.IO).launch { runOnce(appCtx) }
    }

    /**
     * Walk the queue once. Does nothing without a session token or when
     * another pass is already running. Stops at the first IOException so
     * the remaining records stay for the next pass.
     */
    private suspend fun runOnce(ctx: Context) {
        // The flag is claimed outside the try, so a call that loses the race returns without
        // reaching the finally and never clears a flag owned by the running pass.
        if (!inFlight.compareAndSet(false, true)) return
        try {
            // Returning here still runs the finally and releases the flag. Once the session is
            // cleared on a 401, every pass stops here until a new token is stored.
            val token = AuthStore.token(ctx) ?: return
            val ids = PendingQueue.list(ctx)
            if (ids.isEmpty()) {
                notifyListeners(ctx)
                return
            }
            Log.i(TAG, "retrying ${ids.size} pending record(s)")
            // Pending uploads can be long; use longer timeouts than the shared client.
            val clientWithLongTimeout = QuanovikHttp.client.newBuilder()
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
            for (meta in ids) {
                val wavBytes = PendingQueue.loadWav(ctx, meta.id)
                if (wavBytes == null) {
                    // Missing file — drop the orphan; retrying won't bring
                    // the bytes back.
                    PendingQueue.discard(ctx, meta.id)
                    continue
                }
                try {
                    deliver(clientWithLongTimeout, ctx, token, meta, wavBytes)
                } catch (e: IOException) {
                    // Network or server unavailable — leave this and any
                    // subsequent records for the next pass. Bump the retry
                    // counter for this one.
                    PendingQueue.bumpRetry(ctx, meta.id, e.message ?: e.javaClass.simpleName)
                    Log.i(TAG, "network down — leaving ${meta.id} and the rest for next tick")
                    // Records after this one are not attempted in this pass, but listeners are
                    // still notified after the loop.
                    break
                } catch (e: Exception) {
                    // Failure on this one record. Bump counter and continue
                    // with the next one.
                    PendingQueue.bumpRetry(ctx, meta.id, e.message ?: e.javaClass.simpleName)
                    // A malformed JSON body also lands here, because JSONException is not an
                    // IOException.
                    continue
                }
            }
            notifyListeners(ctx)
        } finally {
            inFlight.set(false)
        }
    }

    /**
     * Re-transcribe a queued WAV and commit it as a fresh [HistoryStore.Entry].
     *
     * Network errors, 401 and 5xx/408/429 responses throw [IOException] so
     * the caller can break out of the loop. Other 4xx responses and blank
     * results discard the record. Any other failure propagates as
     * [Exception] so the caller bumps the retry counter.
     */
    private suspend fun deliver(
        http: OkHttpClient,
        ctx: Context,
        token: String,
        meta: PendingQueue.Meta,
        wavBytes: ByteArray,
    ) {
        val cleanText = transcribe(http, ctx, token, wavBytes, meta.style)
        if (cleanText.isNullOrBlank()) {
            // No text (empty result or rejected request) — just clean up.
            PendingQueue.discard(ctx, meta.id)
            return
        }

        // Clipboard-only delivery; the user pastes wherever they are.
        copyToClipboard(ctx, cleanText)

        // Commit to history. Without a stored partial, the raw column
        // falls back to the clean text.
        val committed = HistoryStore.append(
            ctx,
            HistoryStore.Entry(
                id = meta.id,
                createdAt = System.currentTimeMillis(),
                durationSec = ((meta.durationMs ?: 0L) / 1000L).toInt(),
                style = meta.style,
                textRaw = meta.partial ?: cleanText,
                textClean = cleanText,
                status = HistoryStore.STATUS_DELIVERED,
                source = HistoryStore.SOURCE_RETRY,
            ),
        )
        // The record leaves the queue only after history accepted the entry. If the append fails,
        // the record stays queued and a later pass uploads it again.
        if (committed) {
            PendingQueue.discard(ctx, meta.id)
            HistoryStore.pruneRetention(ctx)
        }

        // Soft toast so the user knows something just landed. Posted on
        // the main thread — this code runs on Dispatchers.IO.
        showDeliveredToast(ctx, cleanText)
        Log.i(TAG, "delivered ${meta.id} (${cleanText.length} chars)")
    }

    private fun transcribe(
        http: OkHttpClient,
        ctx: Context,
        token: String,
        wav: ByteArray,
        style: String,
    ): String? {
        // Multipart upload with postprocessing, Russian language and the
        // record's style.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("audio", "pending.wav", wav.toRequestBody("audio/wav".toMediaType()))
            .addFormDataPart("postprocess", "true")
            .addFormDataPart("language", "ru")
            .addFormDataPart("style", style)
            .build()
        val req = Request.Builder()
            .url("${BuildConfig.BACKEND_URL}/transcribe")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        http.newCall(req).execute().use { r ->
            if (r.code == 401) {
                // The token is cleared before throwing, so later passes skip the queue instead of
                // resending the same rejected token.
                AuthStore.clear(ctx)
                throw IOException("session expired")
            }
            if (r.code >= 500 || r.code == 408 || r.code == 429) {
                // Server hiccup / timeout / rate-limit — try again next pass.
                throw IOException("server ${r.code}: ${r.body?.string()?.take(120).orEmpty()}")
            }
            if (!r.isSuccessful) {
                // 4xx (other than 401): deterministic for this record. Log
                // it but return null so the caller drops the WAV instead
                // of retrying forever.
                Log.w(TAG, "server error ${r.code}: ${r.body?.string()?.take(120).orEmpty()}")
                return null
            }
            // A missing body returns null, and the caller discards the record.
            val payload = r.body?.string() ?: return null
            val obj = JSONObject(payload)
            // optString yields "" for a missing key, so "raw" is only used when "clean" is absent
            // or blank. If both are missing, the blank result makes the caller discard the record.
            return obj.optString("clean").ifBlank { obj.optString("raw") }
        }
    }

    private fun copyToClipboard(ctx: Context, text: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("А-ГОЛОС", text))
    }

    private suspend fun showDeliveredToast(ctx: Context, text: String) {
        // Newlines are flattened so the preview stays on one line. The ellipsis is added even when
        // the text is 50 characters or shorter.
        val preview = text.replace("\n", " ").take(50)
        withContext(Dispatchers.Main) {
            Toast.makeText(
                ctx,
                "Готов отложенный текст — в буфере. «$preview…»",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
