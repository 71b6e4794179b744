/*
 * Checks a releases API for a newer Android build, asks the user on screen and, on consent,
 * downloads and hands the APK to the system installer. The flow runs checkInBackground, then
 * fetchLatest and isNewer on an IO coroutine. If the release is newer, showDialog is posted to the
 * main thread, and downloadAndInstall enqueues a DownloadManager job. A completion receiver then
 * calls launchInstaller. The shared state is the checking flag, which keeps one check at a time,
 * and the single OkHttpClient.
 */
package app.quanovik

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Self-update checker.
 *
 * Reads the GitHub releases of the distribution repository, picks the latest
 * release whose tag is {@code android-v…} and has an .apk asset, and if its
 * version is newer than the running app, shows a Russian AlertDialog.
 * On confirm, downloads the .apk via DownloadManager, then fires an install Intent
 * through the FileProvider authority declared in AndroidManifest.
 *
 * Failures of the check itself are only logged.
 */
object QuanovikUpdater {
    private const val TAG = "QuanovikUpdater"
    private const val REPO = "example-owner/example-releases"
    private const val ANDROID_TAG_PREFIX = "android-v"
    // The system property quanovik.releases points the releases API at another host (the stubs/ one).
    private val RELEASES_URL =
        System.getProperty("quanovik.releases", "https://api.github.com") + "/repos/$REPO/releases?per_page=100"

    // Walk up to two pages of 100 releases each.
    private const val MAX_PAGES = 2

    // Concurrency guard so two checks never run at the same time.
    private val checking = AtomicBoolean(false)

    /**
     * One client is shared by every check; slow networks fail after 15 s to connect or 30 s per
     * read, and the failure lands in the catch of checkInBackground.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Fire-and-forget. No-op if a check is already in flight.
     */
    fun checkInBackground(ctx: Context) {
        // Atomically flips the flag from false to true, so a caller that loses the race returns at
        // once instead of starting a second check.
        if (!checking.compareAndSet(false, true)) return
        val appCtx = ctx.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A null result means no usable release was found; returning here still runs the
                // finally block.
                val latest = fetchLatest() ?: return@launch
                val current = BuildConfig.VERSION_NAME
                if (isNewer(latest.tag, current)) {
                    Log.i(TAG, "update available: ${latest.tag} (currently $current)")
                    // Dialogs must be created on the main thread, so the UI step is posted there
                    // from the IO coroutine.
                    val main = Handler(Looper.getMainLooper())
                    main.post {
                        // Only a live Activity can host the dialog; otherwise skip it
                        // rather than crash with BadTokenException.
                        if (ctx is Activity && !ctx.isFinishing) showDialog(ctx, latest)
                    }
                } else {
                    Log.i(TAG, "already on latest ($current vs ${latest.tag})")
                }
            } catch (e: Exception) {
                // Network/parse failures are only logged so the user is never bothered.
                Log.w(TAG, "check failed", e)
            } finally {
                // Cleared in finally so an early return or exception never leaves later checks
                // blocked.
                checking.set(false)
            }
        }
    }

    /**
     * Carries the one release picked by fetchLatest to isNewer, showDialog and the download.
     */
    private data class ReleaseInfo(
        val tag: String,         // version from the tag, without the "android-v" prefix
        val name: String,        // human release title
        val apkUrl: String,      // browser download URL of the .apk asset
        val notes: String,       // body, may be empty
    )

    /**
     * Scans releases in the order the API returns them and takes the first android-v tag with any
     * .apk asset. It returns null when both pages hold none.
     */
    private fun fetchLatest(): ReleaseInfo? {
        // Walk pages until we find a release with a .apk asset. A failed page moves on
        // to the next one; an empty page ends the search.
        for (page in 1..MAX_PAGES) {
            val url = "$RELEASES_URL&page=$page"
            val req = Request.Builder()
                .url(url)
                .header("Accept", "application/vnd.github+json")
                .get()
                .build()
            // use closes the response even when the lambda returns early or the JSON parse throws.
            val info: ReleaseInfo? = http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "HTTP ${resp.code} from $url")
                    // Yields null for this page, so the loop goes on to the next page.
                    return@use null
                }
                val body = resp.body?.string() ?: return@use null
                val arr = JSONArray(body)
                // This return leaves fetchLatest itself, not just the lambda, so the warning at
                // the end is skipped.
                if (arr.length() == 0) return null
                var found: ReleaseInfo? = null
                for (i in 0 until arr.length()) {
                    val r = arr.optJSONObject(i) ?: continue
                    val tag = r.optString("tag_name")
                    if (!tag.startsWith(ANDROID_TAG_PREFIX)) continue
                    val assets = r.optJSONArray("assets") ?: continue
                    for (j in 0 until assets.length()) {
                        // getJSONObject throws on a non-object entry, and the exception ends the
                        // whole check through the caller's catch.
                        val a = assets.getJSONObject(j)
                        val name = a.optString("name")
                        if (!name.endsWith(".apk")) continue
                        // A tag like "android-v2.0.0-71" becomes "2.0.0-71", the form isNewer and
                        // the file name use.
                        val version = tag.removePrefix(ANDROID_TAG_PREFIX)
                        found = ReleaseInfo(
                            tag = version,
                            name = r.optString("name", version),
                            apkUrl = a.optString("browser_download_url"),
                            notes = r.optString("body", ""),
                        )
                        // Only the first .apk asset of a release is used.
                        break
                    }
                    // Stops at the first matching release, so later entries on the page are
                    // ignored.
                    if (found != null) break
                }
                found
            }
            if (info != null) return info
        }
        /**
         * With MAX_PAGES = 2 this reports 200 releases.
         */
        Log.w(TAG, "no android release with .apk in latest ${MAX_PAGES * 100} releases")
        return null
    }

    /**
     * Strips "android-" and "v" prefixes, then compares the dotted numeric segments
     * before the first dash left-to-right, and on a tie compares the part after the
     * dash. Equal versions are never "newer".
     */
    private fun isNewer(remote: String, current: String): Boolean {
        // isNewer strips the prefixes from both inputs, so "v2.0.0" against "android-v2.0.0"
        // becomes equal at the next check.
        if (remote == current) return false
        val remoteClean = remote.removePrefix("android-").removePrefix("v")
        val currentClean = current.removePrefix("android-").removePrefix("v")
        if (remoteClean == currentClean) return false
        // Numeric prefix segments (e.g. "2.0.0-71" → [2,0,0]).
        val remoteParts = remoteClean.split("-")[0].split(".").mapNotNull { it.toIntOrNull() }
        val currentParts = currentClean.split("-")[0].split(".").mapNotNull { it.toIntOrNull() }
        // The shorter list is padded with zeros, so "2.0" and "2.0.0" tie here and fall through to
        // the tail check.
        val n = maxOf(remoteParts.size, currentParts.size)
        for (i in 0 until n) {
            val rv = remoteParts.getOrNull(i) ?: 0
            val cv = currentParts.getOrNull(i) ?: 0
            if (rv > cv) return true
            if (rv < cv) return false
        }
        // Same numeric prefix → compare the tails after the dash.
        // e.g. "2.0.0-71" vs "2.0.0-72" → 72 wins. A version without a tail beats one
        // with a tail; numeric tails compare as numbers, otherwise by string ordering.
        val remoteTail = remoteClean.substringAfter("-", "")
        val currentTail = currentClean.substringAfter("-", "")
        val remoteNum = remoteTail.toIntOrNull()
        val currentNum = currentTail.toIntOrNull()
        return when {
            // A release without a tail outranks its tailed build, so "2.0.0" is newer than
            // "2.0.0-71".
            remoteTail.isEmpty() && currentTail.isNotEmpty() -> true
            remoteTail.isNotEmpty() && currentTail.isEmpty() -> false
            remoteNum != null && currentNum != null -> remoteNum > currentNum
            // "2.0.0-10" is newer than "2.0.0-beta".
            remoteNum != null && currentNum == null -> true   // numeric tail beats no-numeric
            remoteNum == null && currentNum != null -> false
            else -> remoteTail.compareTo(currentTail) > 0
        }
    }

    private fun showDialog(ctx: Activity, info: ReleaseInfo) {
        val msg = buildString {
            append("Текущая: ${BuildConfig.VERSION_NAME}\n")
            append("Новая:   ${info.tag}\n\n")
            if (info.notes.isNotBlank()) {
                // Notes are cut to 280 characters to keep the dialog short.
                append(info.notes.take(280))
            }
        }
        // A null negative listener only dismisses the dialog.
        AlertDialog.Builder(ctx)
            .setTitle("Доступно обновление")
            .setMessage(msg)
            .setPositiveButton("Скачать и установить") { _, _ -> downloadAndInstall(ctx, info) }
            .setNegativeButton("Позже", null)
            .show()
    }

    private fun downloadAndInstall(ctx: Context, info: ReleaseInfo) {
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The file sits in app-specific external storage, which FileProvider must expose for the
        // later content URI.
        val destDir = File(ctx.getExternalFilesDir(null), "updates").apply {
            if (!exists()) mkdirs()
        }
        val destFile = File(destDir, "quanovik-${info.tag}.apk")
        // A leftover file of the same version is removed before the new download targets that
        // path.
        if (destFile.exists()) destFile.delete()

        val req = DownloadManager.Request(Uri.parse(info.apkUrl))
            .setTitle("А-ГОЛОС ${info.tag}")
            .setDescription("Скачиваем обновление…")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(destFile))
            .setMimeType("application/vnd.android.package-archive")
        // The returned id is the only link between this request and the completion broadcast.
        val id = dm.enqueue(req)
        Toast.makeText(ctx, "Скачиваем обновление…", Toast.LENGTH_SHORT).show()

        // When the download finishes, hand off to the system installer.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // A missing extra gives -1, which never equals an enqueued id.
                val doneId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (doneId != id) return
                // The receiver unregisters itself after its own download, so it fires at most
                // once.
                c.unregisterReceiver(this)
                launchInstaller(c, destFile)
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // API 33+ takes an explicit export flag; the completion broadcast comes from
        // the system download provider. The receiver is held by the application, so closing
        // the Activity before the download ends neither leaks it nor loses the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.applicationContext.registerReceiver(receiver, filter)
        }
    }

    private fun launchInstaller(ctx: Context, apk: File) {
        // The completion broadcast alone does not prove bytes arrived, so an absent or empty file
        // ends here with an error toast.
        if (!apk.exists() || apk.length() == 0L) {
            Toast.makeText(ctx, "Ошибка скачивания обновления", Toast.LENGTH_LONG).show()
            return
        }
        // Authority must match AndroidManifest's <provider android:authorities>.
        val authority = "${ctx.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(ctx, authority, apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The context may be the application context passed from the receiver, and starting an
            // activity from it requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI, which it could not open otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // startActivity can throw when no activity handles the intent; the error is logged and
        // shown as a toast.
        try {
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "installer launch failed", e)
            Toast.makeText(ctx, "Не удалось открыть установщик", Toast.LENGTH_LONG).show()
        }
    }
}
