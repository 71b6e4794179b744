/*
 * Drives the app end to end under Robolectric as a JUnit test. launch seeds the signed-in state
 * and marks onboarding done, then builds MainActivity and waits for the text it renders
 * asynchronously. It adds and removes a dictionary term through the real buttons and connects the
 * accessibility service. Given a WAV, it feeds the PCM to the microphone and fakes a focused field
 * in another package, then reads back what was set into that field.
 */
package app.quanovik

import android.Manifest
import android.app.AlertDialog
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * The README's start (not a test): boots QuanovikApp from the manifest with a signed-in session,
 * opens MainActivity, adds and removes a dictionary term, connects the accessibility service and
 * prints what the main screen and the bubble show. With -Dquanovik.wav=<16 kHz mono WAV> the
 * recording is queued first and then dictated through the bubble into another app's text field.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun show(title: String, root: View) {
        println("\n===== $title =====")
        texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
    }

    @Test fun launch() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Same preferences file and key that AuthStore.token reads, so the app starts with a
        // session; the token comes from the quanovik.token property.
        app.getSharedPreferences("quanovik-auth", 0).edit().putString("token", System.getProperty("quanovik.token", "demo-token")).commit()
        // Without this MainActivity would build the onboarding steps instead of the main screen.
        OnboardingState.markCompleted(app)
        // A missing or blank quanovik.wav property gives null and skips every recording step
        // below.
        val wav = System.getProperty("quanovik.wav").orEmpty().takeIf { it.isNotBlank() }?.let { File(it).readBytes() }
        if (wav != null) PendingQueue.save(app, wav, StyleStore.get(app).raw, partial = "(queued by the launcher)")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        // The plan counts as loaded once the pay-as-you-go label and a text with the currency sign
        // are both on screen.
        val planLoaded = { texts(screen).contains(app.getString(R.string.payg_checkbox_label)) && texts(screen).any { it.contains("₽") } }
        val delivered = { texts(screen).count { it.endsWith(app.getString(R.string.history_status_delivered)) } }
        waitUntil(60_000) { planLoaded() && (wav == null || delivered() > 0) }
        Thread.sleep(1000)
        waitUntil { true }
        show("Main screen", screen)
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { dialog ->
            println("\n===== Update dialog =====\n  " + dialog.findViewById<TextView>(android.R.id.message)?.text)
        }

        val term = System.getProperty("quanovik.term", "Quanovik")
        find(screen, EditText::class.java) { it.hint == app.getString(R.string.dictionary_add_hint) }!!.setText(term)
        button(screen, "+").performClick()
        waitUntil { texts(screen).contains(term) }
        println("\n===== Dictionary after adding \"$term\" =====\n  " + activity.dictionaryHolder!!.let(::texts))
        (find(screen, TextView::class.java) { it.text == term }!!.parent as android.view.ViewGroup).getChildAt(1).performClick()
        waitUntil { !texts(activity.dictionaryHolder!!).contains(term) }
        println("\n===== Dictionary after removing it =====\n  " + texts(activity.dictionaryHolder!!))

        val service = Robolectric.setupService(QuanovikAccessibilityService::class.java)
        // onServiceConnected is protected on AccessibilityService, hence the reflective call.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        val overlay = service.overlay!!
        val bubble = overlay.recBtnView!!.rootView
        waitUntil { true }
        show("Bubble", bubble)
        if (wav != null) {
            // A focused, editable node inside a root node, set as the active window and announced
            // with a focus event, gives the service a target field to paste into.
            val field = AccessibilityNodeInfo.obtain().apply {
                packageName = "com.example.notes"; viewIdResourceName = "com.example.notes:id/body"
                isEditable = true; isFocused = true; text = ""
            }
            val root = AccessibilityNodeInfo.obtain().apply { packageName = "com.example.notes" }
            shadowOf(root).addChild(field)
            shadowOf(service).setRootInActiveWindow(root)
            service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED))
            // ISO-8859-1 maps each byte to one char, so the index of the data chunk id is its byte
            // offset; PCM begins 8 bytes later, past the id and its size, e.g. data at 36 gives
            // PCM from 44.
            val data = String(wav, Charsets.ISO_8859_1).indexOf("data")
            val pcm = wav.copyOfRange(data + 8, wav.size)
            feedMicrophone(pcm)
            overlay.recBtnView!!.performClick()
            waitUntil { true }
            show("Bubble while recording", bubble)
            // At 16 kHz mono with 2-byte samples, 32 bytes make a millisecond: 320000 bytes are
            // 10000 ms, plus 1500 ms of slack.
            val end = System.currentTimeMillis() + pcm.size / 32 + 1500
            var draft = ""
            waitUntil(pcm.size / 32L + 10_000) {
                val now = overlay.partialText!!.text.toString()
                if (now != draft) { draft = now; println("  draft: $now") }
                System.currentTimeMillis() > end
            }
            overlay.recBtnView!!.performClick()
            // Done once text was set into the field, or the overlay is idle with nothing in flight
            // and history holds more than the one entry from the queued upload.
            waitUntil(60_000) { shadowOf(field).performedActionsWithArgs.isNotEmpty() || overlay.inFlightPool.isEmpty() && overlay.state == OverlayController.State.IDLE && HistoryStore.count(app) > 1 }
            val pasted = shadowOf(field).performedActionsWithArgs.lastOrNull()?.second
                ?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            println("\n===== Text field in com.example.notes =====\n  $pasted")
            show("Bubble after the recording", bubble)
            activity.refresh()
            waitUntil { delivered() > 1 }
            Thread.sleep(1000)
            waitUntil { true }
            show("Main screen after the recording", screen)
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            // Exit code 0 only when the test passed; failure traces go to stderr.
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
