/*
 * Keeps voice-input history as one JSON file per entry id in a history folder under the app's
 * files directory. append serialises an Entry through a temporary file, and writing the same id
 * again replaces the earlier file; updateStyled edits an entry this way. list parses every file,
 * skips unreadable ones and sorts the rest newest first. get, search and pruneRetention all work
 * from that full list, and removals go through delete by id.
 */
package app.quanovik

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File

// Локальные записи голосового ввода: /files/history/<id>.json.
// Каждая запись — отдельный файл, пишем через временный файл (write .tmp → rename), так что
// падение процесса в середине не даёт полузаписанный/битый JSON. list() гарантирует
// устойчивость по краям: битые/частичные файлы пропускаются, а не роняют всю историю.

object HistoryStore {

    const val STATUS_DELIVERED = "delivered"
    const val STATUS_CANCELLED = "cancelled"

    /**
     * When parentId is absent it is stored as JSON null, and list turns both a null and an empty
     * string back into null.
     */
    data class Entry(
        val id: String,
        val createdAt: Long,
        val durationSec: Int,
        val style: String,
        val textRaw: String,
        val textClean: String,
        val status: String,
        val source: String,
        val deviceLabel: String = "",
        val parentId: String? = null,
    )

    // Источник записи.
    const val SOURCE_LIVE = "live"
    const val SOURCE_RETRY = "retry"
    const val SOURCE_RECOVERED = "recovered"

    private const val TAG = "HistoryStore"

    private fun dir(ctx: Context): File =
        File(ctx.filesDir, "history").apply { if (!exists()) mkdirs() }

    fun append(ctx: Context, e: Entry): Boolean {
        return try {
            val obj = JSONObject().apply {
                put("id", e.id); put("created_at", e.createdAt); put("duration_sec", e.durationSec)
                put("style", e.style); put("text_raw", e.textRaw); put("text_clean", e.textClean)
                put("status", e.status); put("source", e.source)
                put("device_label", e.deviceLabel)
                put("parent_id", e.parentId ?: JSONObject.NULL)
            }
            val tmp = File(dir(ctx), "${e.id}.json.tmp")
            val dst = File(dir(ctx), "${e.id}.json")
            tmp.writeText(obj.toString(2))
            // If the rename fails, the temp file is copied over the target and then removed; any
            // exception makes append return false instead of throwing.
            if (!tmp.renameTo(dst)) { tmp.copyTo(dst, overwrite = true); tmp.delete() }
            Log.i(TAG, "history append ${e.id} (${e.status}, ${e.textClean.length} chars)")
            true
        } catch (ex: Exception) {
            Log.w(TAG, "history append failed ${e.id}", ex); false
        }
    }

    // Все записи, новые — первыми. Битый файл пропускается (логируется), не роняет список.
    fun list(ctx: Context): List<Entry> {
        // Only .json files are read, so leftover .tmp files are ignored; a null listing, such as
        // on an I/O error, gives an empty list.
        val files = dir(ctx).listFiles { f -> f.extension == "json" } ?: return emptyList()
        val out = ArrayList<Entry>(files.size)
        for (f in files) {
            try {
                val o = JSONObject(f.readText())
                val id = o.optString("id")
                // A file whose id is missing or empty is dropped without a log line.
                if (id.isEmpty()) continue
                out.add(
                    Entry(
                        id = id,
                        createdAt = o.optLong("created_at", 0L),
                        durationSec = o.optInt("duration_sec", 0),
                        style = o.optString("style", "clean"),
                        textRaw = o.optString("text_raw", ""),
                        textClean = o.optString("text_clean", ""),
                        status = o.optString("status", STATUS_DELIVERED),
                        source = o.optString("source", SOURCE_LIVE),
                        deviceLabel = o.optString("device_label", ""),
                        parentId = if (o.isNull("parent_id")) null else o.optString("parent_id").ifEmpty { null },
                    )
                )
            } catch (ex: Exception) {
                Log.w(TAG, "history list: skipping ${f.name}", ex)
            }
        }
        // Entries without created_at read as 0, so they sort last.
        return out.sortedByDescending { it.createdAt }
    }

    /**
     * Each call reads and parses every history file before matching the id.
     */
    fun get(ctx: Context, id: String): Entry? = list(ctx).firstOrNull { it.id == id }

    fun updateStyled(ctx: Context, id: String, newClean: String, newStyle: String): Boolean {
        val e = get(ctx, id) ?: return false
        return append(ctx, e.copy(textClean = newClean, style = newStyle))
    }

    fun search(ctx: Context, query: String): List<Entry> {
        val q = query.trim().lowercase()
        // A blank or whitespace-only query returns the whole history; otherwise matching is a
        // case-insensitive substring test on both the clean and the raw text.
        if (q.isEmpty()) return list(ctx)
        return list(ctx).filter {
            it.textClean.lowercase().contains(q) || it.textRaw.lowercase().contains(q)
        }
    }

    fun delete(ctx: Context, id: String) {
        try {
            File(dir(ctx), "$id.json").delete()
        } catch (e: Exception) {
            Log.w(TAG, "history delete $id failed", e)
        }
    }

    fun clearAll(ctx: Context) {
        try {
            // Removes every file in the folder, including .tmp files, but keeps the folder itself.
            dir(ctx).listFiles()?.forEach { it.delete() }
            Log.i(TAG, "history cleared")
        } catch (e: Exception) {
            Log.w(TAG, "history clearAll failed", e)
        }
    }

    fun count(ctx: Context): Int =
        dir(ctx).listFiles { f -> f.extension == "json" }?.size ?: 0

    // Retention — удаляем записи старше MAX_AGE_DAYS и поверх MAX_ENTRIES (по created_at).
    const val MAX_AGE_DAYS = 90
    const val MAX_ENTRIES = 200

    fun pruneRetention(ctx: Context) {
        val all = list(ctx)
        // The Long factors keep the product out of Int range: 90 days is 7,776,000,000 ms.
        val cutoffMs = System.currentTimeMillis() - MAX_AGE_DAYS * 24L * 60L * 60L * 1000L
        val toDelete = HashSet<String>()
        // The lower bound of 1 means entries with created_at 0 are never removed for age.
        for (e in all) if (e.createdAt in 1..(cutoffMs - 1)) toDelete.add(e.id)
        val remaining = all.filter { it.id !in toDelete }
        // remaining keeps the newest-first order, so with 250 left the 50 oldest are marked.
        if (remaining.size > MAX_ENTRIES) for (e in remaining.drop(MAX_ENTRIES)) toDelete.add(e.id)
        if (toDelete.isEmpty()) return
        for (id in toDelete) delete(ctx, id)
        Log.i(TAG, "history retention pruned ${toDelete.size} entries")
    }
}
