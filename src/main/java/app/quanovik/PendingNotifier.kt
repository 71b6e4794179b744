/*
 * Posts, updates and removes one notification that tells the user how many recordings failed to
 * send, and tapping it reopens MainActivity with EXTRA_OPEN_PENDING set. notifyCached creates the
 * channel if it is missing before each post. A count of zero or less goes to clear instead, so
 * callers can pass the current count after every change.
 */
package app.quanovik

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object PendingNotifier {
    private const val CHANNEL_ID = "pending_records"
    private const val NOTIF_ID = 4201
    const val EXTRA_OPEN_PENDING = "quanovik.open_pending"

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when it is absent, so repeated calls do nothing more.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Несохранённые записи",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Уведомления о записях, которые не удалось отправить"
            setShowBadge(true)
        }
        nm.createNotificationChannel(ch)
    }

    /** Show or update the single notification about [count] saved
     *  records. Clears it when [count] is zero or less. */
    fun notifyCached(ctx: Context, count: Int) {
        if (count <= 0) { clear(ctx); return }
        ensureChannel(ctx)
        val launchIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_OPEN_PENDING, true)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // refresh its extras rather than add another.
        val pi = PendingIntent.getActivity(
            ctx, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Only a count of exactly 1 gets the singular text. Any other count, e.g. 4, is written
        // into the text as a number.
        val plurals = if (count == 1) {
            "Одна запись сохранена. Откройте чтобы отправить повторно."
        } else {
            "$count записи сохранены. Откройте чтобы отправить повторно."
        }
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_status)
            .setContentTitle("Запись не отправилась")
            .setContentText(plurals)
            .setNumber(count)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // NOTIF_ID is fixed, so each post replaces the previous notification instead of stacking a
        // new one, and clear removes it by the same id.
        val nm = NotificationManagerCompat.from(ctx)
        try { nm.notify(NOTIF_ID, builder.build()) } catch (_: SecurityException) { /* POST_NOTIFICATIONS denied */ }
    }

    fun clear(ctx: Context) {
        NotificationManagerCompat.from(ctx).cancel(NOTIF_ID)
    }
}
