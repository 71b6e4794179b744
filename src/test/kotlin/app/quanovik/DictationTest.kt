package app.quanovik

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val speech = ByteArray(16000 * 2 * 4) { i -> if (i % 2 == 1) ((i / 16) % 40 - 20).toByte() else 0 }
    private lateinit var service: QuanovikAccessibilityService
    private lateinit var field: AccessibilityNodeInfo
    private val overlay get() = service.overlay!!

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        TestBackend.reset(app) { r -> if (part(r, "postprocess") == "true") TestBackend.json("""{"raw":"hello world","clean":"Hello world."}""")
            else TestBackend.json("""{"raw":"hello"}""") }
        service = Robolectric.setupService(QuanovikAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        field = AccessibilityNodeInfo.obtain().apply {
            packageName = "com.example.notes"; viewIdResourceName = "com.example.notes:id/body"
            isEditable = true; isFocused = true; text = "Note:"
        }
    }

    private fun part(r: RecordedRequest, name: String): String? =
        Regex("name=\"$name\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)").find(r.body.clone().readString(Charsets.ISO_8859_1))?.groupValues?.get(1)

    private fun focusField() {
        val root = AccessibilityNodeInfo.obtain().apply { packageName = "com.example.notes" }
        shadowOf(root).addChild(field)
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED))
    }

    private fun record(waitForDraft: Boolean) {
        feedMicrophone(speech)
        overlay.recBtnView!!.performClick()
        assertEquals(OverlayController.State.RECORDING, overlay.state)
        if (waitForDraft) waitUntil { overlay.partialText!!.text.toString() == "hello" } else Thread.sleep(300)
        overlay.recBtnView!!.performClick()
    }

    @Test fun dictatesIntoTheFocusedFieldWithDraftHistoryAndChosenSettings() {
        LanguageStore.set(app, "en")
        StyleStore.set(app, DictationStyle.FORMAL)
        focusField()
        assertEquals("com.example.notes:id/body", overlay.target!!.nodeViewId)
        record(waitForDraft = true)
        waitUntil { HistoryStore.count(app) == 1 && overlay.inFlightPool.isEmpty() }
        val entry = HistoryStore.list(app).single()
        assertEquals("Hello world." to "hello", entry.textClean to entry.textRaw)
        assertEquals(HistoryStore.SOURCE_LIVE to "formal", entry.source to entry.style)
        assertTrue(PendingQueue.list(app).isEmpty())
        val final = TestBackend.requests.last { part(it, "postprocess") == "true" }
        assertEquals(listOf("en", "formal"), listOf(part(final, "language"), part(final, "style")))
        assertTrue(final.body.clone().readString(Charsets.ISO_8859_1).contains("RIFF"))
        waitUntil { field.text.toString() == "Note: Hello world." || shadowOf(field).performedActionsWithArgs.isNotEmpty() }
        val (action, args) = shadowOf(field).performedActionsWithArgs.single().let { it.first to it.second }
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, action)
        assertEquals("Note: Hello world.", args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
        assertEquals(OverlayController.State.IDLE, overlay.state)
    }

    @Test fun withoutAFieldTheTextGoesToTheClipboardWithANotification() {
        record(waitForDraft = false)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        waitUntil { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "Hello world." }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("А-ГОЛОС: текст скопирован", shadowOf(nm).allNotifications.single().extras.getString("android.title"))
    }

    @Test fun backendDownKeepsTheRecordingQueued() {
        TestBackend.handler = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        focusField()
        record(waitForDraft = false)
        waitUntil { PendingQueue.list(app).singleOrNull()?.retryCount == 1 && overlay.inFlightPool.isEmpty() }
        assertEquals(0, HistoryStore.count(app))
        assertTrue(shadowOf(field).performedActionsWithArgs.isEmpty())
    }

    @Test fun concurrentLimitShowsTheServersWordsAndKeepsTheRecording() {
        TestBackend.handler = { r -> if (part(r, "postprocess") == "true") TestBackend.json("""{"error":"two at a time"}""", 429) else TestBackend.json("{}") }
        record(waitForDraft = false)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitUntil { shadowOf(nm).allNotifications.isNotEmpty() }
        assertEquals("two at a time", shadowOf(nm).allNotifications.single().extras.getString("android.text"))
        assertEquals(1, PendingQueue.list(app).single().retryCount)
    }
}
