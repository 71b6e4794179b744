/*
 * Keeps recordings that failed to send on disk so they can be retried later, each as a wav file
 * and a json metadata file sharing one generated id. save writes both files, and list rebuilds
 * Meta objects by scanning the json files and sorting them oldest first. bumpRetry updates the
 * counters after each failed attempt, and discard or clearAll delete files. Nothing is held in
 * memory: count and cachedCount rescan the directory on every call, and the id counter is the only
 * shared in-memory state.
 */
package app.quanovik

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Durable queue of recordings that failed to send.
 *
 * Layout on disk:
 *   filesDir/pending/<id>.wav   — raw WAV bytes as recorded
 *   filesDir/pending/<id>.json  — { id, style, created_at, retry_count, last_tried_at, last_error, partial, duration_ms }
 *
 * A pending item is considered "cached" when [retryCount] ≥
 * [CACHED_THRESHOLD].
 */
object PendingQueue {

    private const val TAG = "PendingQueue"
    const val CACHED_THRESHOLD = 3

    data class Meta(
        val id: String,
        val style: String,
        val createdAt: Long,
        val retryCount: Int,
        val lastTriedAt: Long?,
        val lastError: String?,
        val wavBytes: Long,
        val partial: String?,
        val durationMs: Long?,
    ) {
        val isCached: Boolean get() = retryCount >= CACHED_THRESHOLD
    }

    /**
     * This creates the directory on first use. Every public method reaches the files through here,
     * so none of them needs the directory to exist beforehand.
     */
    private fun dir(ctx: Context): File {
        val d = File(ctx.filesDir, "pending")
        if (!d.exists()) d.mkdirs()
        return d
    }

    private val counter = AtomicLong(0L) // keeps ids made in the same millisecond apart

    /**
     * The id is the wall-clock millisecond, a dash, then the low 32 bits of nanoTime plus the
     * counter. For example, millis 1000, low bits 500 and counter 1 give "1000-501".
     */
    private fun makeId(): String {
        val ts = System.currentTimeMillis()
        val rnd = (System.nanoTime() and 0xFFFFFFFFL) + counter.incrementAndGet()
        return "$ts-$rnd"
    }

    /** Save a failed recording. Returns its id, or null if saving failed. */
    fun save(
        ctx: Context,
        wav: ByteArray,
        style: String,
        partial: String? = null,
        durationMs: Long? = null,
    ): String? {
        return try {
            val id = makeId()
            // The wav is written before its json, and list finds items only through their json, so
            // an item is listed only after its json write has succeeded.
            File(dir(ctx), "$id.wav").writeBytes(wav)
            val meta = JSONObject().apply {
                put("id", id)
                put("style", style)
                // created_at comes from a second clock read, so it can be a few milliseconds later
                // than the id's timestamp.
                put("created_at", System.currentTimeMillis())
                put("retry_count", 0)
                put("last_tried_at", JSONObject.NULL)
                put("last_error", JSONObject.NULL)
                // An empty partial is stored as null, which matches how list reads it back.
                put("partial", if (partial.isNullOrEmpty()) JSONObject.NULL else partial)
                put("duration_ms", if (durationMs == null) JSONObject.NULL else durationMs)
            }
            File(dir(ctx), "$id.json").writeText(meta.toString(2))
            Log.i(TAG, "staged pending $id (${wav.size} bytes)")
            id
        } catch (e: Exception) {
            Log.w(TAG, "save failed", e)
            null
        }
    }

    fun list(ctx: Context): List<Meta> {
        val d = dir(ctx)
        val metaFiles = d.listFiles { f -> f.extension == "json" } ?: return emptyList()
        return metaFiles.mapNotNull { f ->
            try {
                val j = JSONObject(f.readText())
                // A file whose id is missing or empty is dropped from the result.
                val id = j.optString("id").ifEmpty { return@mapNotNull null }
                val wavFile = File(d, "$id.wav")
                // A missing wav gives a size of 0 bytes instead of dropping the entry.
                val wavBytes = if (wavFile.exists()) wavFile.length() else 0L
                Meta(
                    id = id,
                    style = j.optString("style", "clean"),
                    createdAt = j.optLong("created_at", 0L),
                    retryCount = j.optInt("retry_count", 0),
                    lastTriedAt = if (j.isNull("last_tried_at")) null else j.optLong("last_tried_at"),
                    lastError = if (j.isNull("last_error")) null else j.optString("last_error"),
                    wavBytes = wavBytes,
                    partial = if (j.isNull("partial")) null
                              else j.optString("partial").takeIf { it.isNotEmpty() },
                    durationMs = if (j.isNull("duration_ms")) null
                                 else j.optLong("duration_ms"),
                )
            } catch (e: Exception) {
                // Any unreadable or malformed json is logged and skipped, so one bad file does not
                // hide the rest.
                Log.w(TAG, "list: skipping ${f.name}", e); null
            }
        }.sortedBy { it.createdAt }
    }

    fun loadWav(ctx: Context, id: String): ByteArray? {
        val f = File(dir(ctx), "$id.wav")
        return if (f.exists()) f.readBytes() else null
    }

    /** Increment retry count and store the time and error of this attempt. */
    fun bumpRetry(ctx: Context, id: String, error: String) {
        val f = File(dir(ctx), "$id.json")
        if (!f.exists()) return
        try {
            val j = JSONObject(f.readText())
            // Each failed attempt adds one. The third call takes a new item from 0 to 3, which
            // meets CACHED_THRESHOLD and makes isCached true.
            j.put("retry_count", j.optInt("retry_count", 0) + 1)
            j.put("last_tried_at", System.currentTimeMillis())
            j.put("last_error", error.take(120))
            f.writeText(j.toString(2))
        } catch (e: Exception) {
            Log.w(TAG, "bumpRetry $id failed", e)
        }
    }

    /** Remove both wav and metadata for [id]. */
    fun discard(ctx: Context, id: String) {
        try {
            // File.delete reports failure by returning false rather than throwing, so the json is
            // still deleted when the wav could not be.
            File(dir(ctx), "$id.wav").delete()
            File(dir(ctx), "$id.json").delete()
        } catch (e: Exception) {
            Log.w(TAG, "discard $id failed", e)
        }
    }

    fun count(ctx: Context): Int = list(ctx).size
    fun cachedCount(ctx: Context): Int = list(ctx).count { it.isCached }

    /** Wipe the entire queue. Silent no-op on an empty queue. */
    fun clearAll(ctx: Context) {
        try {
            // This deletes every file in the pending directory, not only wav and json files, and
            // keeps the directory itself.
            dir(ctx).listFiles()?.forEach { it.delete() }
            Log.i(TAG, "cleared all pending")
        } catch (e: Exception) {
            Log.w(TAG, "clearAll failed", e)
        }
    }
}
