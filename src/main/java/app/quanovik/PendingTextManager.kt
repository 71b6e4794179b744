/*
 * When dictated text cannot be delivered, this puts it on the clipboard and posts a
 * high-importance notification that opens the target's app on tap if that package has a launch
 * entry. clipboardFallback picks a label for the text first. Both it and the public
 * showNotification go through the private overload, which makes sure the channel exists and gives
 * each notification a fresh id.
 */
package app.quanovik

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * Fallback for dictated text that could not be delivered to its target.
 *
 * Behaviour:
 *  1. Copy the text to the system clipboard.
 *  2. Show a notification that, when tapped, opens the target app.
 */
object PendingTextManager {

    private const val TAG = "PendingTextMgr"
    private const val CHANNEL_ID = "quanovik_paste"
    private const val CHANNEL_NAME = "А-ГОЛОС — вставка текста"

    /**
     * The counter starts at 2000 and grows by one per post, so notifications stack instead of
     * replacing each other.
     */
    private val notifIdCounter = AtomicInteger(2000)

    /**
     * Main entrypoint. Copies text to clipboard + posts a notification
     * that opens the target app.
     */
    fun clipboardFallback(ctx: Context, text: String, target: RecordingTarget?) {
        copyToClipboard(ctx, text)
        // The label prefers the target's chatTitle, then the installed app's label, then a generic
        // word when both are null.
        val appLabel = target?.chatTitle ?: appName(ctx, target?.packageName) ?: "приложение"
        showNotification(
            ctx,
            title = "А-ГОЛОС: текст скопирован",
            body = "Для $appLabel — нажмите, чтобы вернуться и вставить",
            launchPkg = target?.packageName,
        )
        // Only the first 40 characters of the text are logged.
        Log.i(TAG, "clipboard fallback for ${target?.packageName}: ${text.take(40)}")
    }

    /** Posts a notification that opens [launchPkg] when tapped, if given. */
    fun showNotification(ctx: Context, title: String, body: String?, launchPkg: String? = null) {
        showNotification(ctx, title, body ?: "", launchIntent(ctx, launchPkg))
    }

    private fun copyToClipboard(ctx: Context, text: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        val clip = ClipData.newPlainText("А-ГОЛОС", text)
        cm.setPrimaryClip(clip)
    }

    private fun showNotification(
        ctx: Context, title: String, body: String,
        intent: Intent?,
    ) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        ensureChannel(nm)
        // The request code is the id this notification is about to get, so each notification keeps
        // its own PendingIntent instead of FLAG_UPDATE_CURRENT rewriting an earlier one.
        val pending = intent?.let {
            PendingIntent.getActivity(
                ctx, notifIdCounter.get(), it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .apply { pending?.let { setContentIntent(it) } }
            .build()
        nm.notify(notifIdCounter.getAndIncrement(), notif)
    }

    private fun ensureChannel(nm: NotificationManager) {
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        )
        nm.createNotificationChannel(ch)
    }

    /**
     * This returns null for a null package or for one the package manager has no launch intent
     * for. Any exception is logged and also yields null.
     */
    private fun launchIntent(ctx: Context, pkg: String?): Intent? {
        if (pkg == null) return null
        return try {
            ctx.packageManager.getLaunchIntentForPackage(pkg)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } catch (e: Exception) {
            Log.w(TAG, "launchIntent failed for $pkg", e)
            null
        }
    }

    /**
     * Any lookup failure, such as a package that is not installed, yields null, so the caller
     * falls back to the generic label.
     */
    private fun appName(ctx: Context, pkg: String?): String? {
        if (pkg == null) return null
        return try {
            val info = ctx.packageManager.getApplicationInfo(pkg, 0)
            ctx.packageManager.getApplicationLabel(info).toString()
        } catch (_: Exception) { null }
    }
}
