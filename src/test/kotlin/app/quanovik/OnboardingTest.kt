package app.quanovik

import android.Manifest
import android.app.LocaleManager
import android.widget.CheckBox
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

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    @Volatile private var heard = "hello there"

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        TestBackend.reset(app) { r ->
            if (r.path == "/transcribe") TestBackend.json("""{"raw":"$heard","clean":"${heard.replaceFirstChar { it.uppercase() }}."}""")
            else MockResponse().setResponseCode(404)
        }
    }

    private fun trial(a: MainActivity) {
        val root = a.window.decorView
        feedMicrophone(ByteArray(16000) { 7 })
        button(root, "●").performClick()
        assertTrue(a.trialRecording)
        Thread.sleep(400)
        button(root, "■").performClick()
    }

    @Test fun newInstallPicksLanguageScenariosStyleRecordsATrialAndLandsOnTheMainScreen() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = a.window.decorView
        button(root, "English").performClick()
        button(root, "Next").performClick()
        find(root, CheckBox::class.java) { it.text == "Messages" }!!.performClick()
        find(root, CheckBox::class.java) { it.text == "Letters" }!!.performClick()
        button(root, "Next").performClick()
        button(root, "formal").performClick()
        button(root, "Next").performClick()

        trial(a)
        waitUntil { "Done" in texts(a.window.decorView) }
        assertTrue(texts(a.window.decorView).containsAll(listOf("Recognised:\nhello there", "Processed:\nHello there.")))
        val sent = TestBackend.requests.single { it.path == "/transcribe" }.body.readString(Charsets.ISO_8859_1)
        assertTrue(sent.contains("RIFF") && sent.contains("formal"))

        button(a.window.decorView, "Continue").performClick()
        assertTrue(OnboardingState.isCompleted(app))
        assertEquals("messages,letters", app.getSharedPreferences("quanovik-onboarding", 0).getString(OnboardingState.KEY_SCENARIO, null))
        assertEquals(DictationStyle.FORMAL, StyleStore.get(app))
        assertEquals("en", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        waitUntil { "Personal dictionary" in texts(a.window.decorView) }
    }

    @Test fun trialWithNothingSpokenOrNoNetworkSaysSo() {
        heard = ""
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(3) { button(a.window.decorView, "Next").performClick() }
        trial(a)
        waitUntil { "Nothing was recorded" in texts(a.window.decorView) }
        TestBackend.handler = { MockResponse().setResponseCode(503) }
        trial(a)
        waitUntil { "Could not send the recording" in texts(a.window.decorView) }
    }
}
