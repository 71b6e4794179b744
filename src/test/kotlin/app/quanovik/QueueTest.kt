package app.quanovik

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.widget.ScrollView
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QueueTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val wav = OverlayController.wavFromPcm(ByteArray(3200))
    @Volatile private var answer: MockResponse = TestBackend.json("""{"raw":"queued words","clean":"Queued words."}""")

    @Before fun setUp() {
        TestBackend.reset(app) { r -> if (r.path == "/transcribe") answer else MockResponse().setResponseCode(404) }
        OnboardingState.markCompleted(app)
    }

    @Test fun runnerDeliversTheQueueToClipboardAndHistory() {
        PendingQueue.save(app, wav, "clean", partial = "queued wor", durationMs = 2000)
        PendingRunner.start(app)
        waitUntil { PendingQueue.count(app) == 0 && HistoryStore.count(app) == 1 }
        val e = HistoryStore.list(app).single()
        assertEquals(listOf("Queued words.", "queued wor", HistoryStore.SOURCE_RETRY, HistoryStore.STATUS_DELIVERED, "2"),
            listOf(e.textClean, e.textRaw, e.source, e.status, e.durationSec.toString()))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Queued words.", clipboard.primaryClip!!.getItemAt(0).text.toString())
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("Queued words.") == true }
    }

    @Test fun transientFailuresKeepTheQueueFinalOnesDropItAndA401EndsTheSession() {
        answer = MockResponse().setResponseCode(503)
        val first = PendingQueue.save(app, wav, "clean")!!
        Thread.sleep(2)
        PendingQueue.save(app, wav, "clean")
        repeat(3) { n ->
            PendingRunner.kick(app)
            waitUntil { PendingQueue.list(app).first().retryCount == n + 1 }
            waitForRunner()
        }
        assertEquals(3, TestBackend.requests.count { it.path == "/transcribe" })
        assertEquals(first, PendingQueue.list(app).first().id)
        assertEquals(0, PendingQueue.list(app).last().retryCount)
        // the third failure makes the record cached: its notification opens the queue
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitUntil { shadowOf(nm).allNotifications.isNotEmpty() }
        val open = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        assertTrue(open.getBooleanExtra(PendingNotifier.EXTRA_OPEN_PENDING, false))

        answer = MockResponse().setResponseCode(400)
        PendingRunner.kick(app)
        waitUntil { PendingQueue.count(app) == 0 }
        waitForRunner()
        assertEquals(0, HistoryStore.count(app))

        PendingQueue.save(app, wav, "clean")
        answer = MockResponse().setResponseCode(401)
        PendingRunner.kick(app)
        waitUntil { AuthStore.token(app) == null }
        assertEquals(1, PendingQueue.count(app))
    }

    @Test fun queueNotificationOpensTheScreenAtTheQueueWithRetryAndCancel() {
        repeat(12) { HistoryStore.append(app, HistoryStore.Entry("h$it", 1000L + it, 1, "clean", "r$it", "c$it", HistoryStore.STATUS_DELIVERED, HistoryStore.SOURCE_LIVE)) }
        answer = MockResponse().setResponseCode(503)
        val id = PendingQueue.save(app, wav, "clean", partial = "draft words")!!
        PendingNotifier.notifyCached(app, 1)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        waitUntil { texts(root).contains("draft words") }
        val scroll = find(root, ScrollView::class.java)!!
        waitUntil { scroll.scrollY > 0 }
        val title = find(root, android.widget.TextView::class.java) { it.text.toString() == "Unsent recordings" }!!
        val at = android.graphics.Rect().also { scroll.offsetDescendantRectToMyCoords(title, it) }
        assertEquals(at.top.coerceAtMost(scroll.getChildAt(0).height - scroll.height), scroll.scrollY)

        waitUntil { PendingQueue.list(app).singleOrNull()?.retryCount == 1 } // the pass that opening the screen starts
        waitForRunner()
        TestBackend.requests.clear()
        button(root, "Retry").performClick()
        waitUntil { PendingQueue.list(app).singleOrNull()?.retryCount == 2 }
        assertEquals(1, TestBackend.requests.count { it.path == "/transcribe" })

        button(root, "Cancel recording").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { PendingQueue.loadWav(app, id) == null }
        val cancelled = HistoryStore.list(app).single { it.id == id }
        assertEquals(HistoryStore.STATUS_CANCELLED to "draft words", cancelled.status to cancelled.textRaw)
        waitUntil { texts(root).contains("The queue is empty") }
    }
}
