package app.quanovik

import android.app.AlertDialog
import android.app.LocaleManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val terms = mutableListOf<String>()

    private val status = """{"plan":"free","active_until":null,"quota":{"monthly_audio_seconds":1800,"used_audio_seconds":120,
        "remaining_audio_seconds":1680,"daily_audio_seconds":null},"payg":{"available":true,"enabled":false,
        "used_kopeks_this_month":0,"monthly_cap_kopeks":50000,"kopeks_per_minute":150},"prices":{"pro_monthly":59900,
        "pro_yearly":599000,"ultra_monthly":99900,"ultra_yearly":999000,"enterprise_seat":79900}}"""

    private fun route(r: RecordedRequest): MockResponse {
        val body = r.body.clone().readUtf8()
        return when ("${r.method} ${r.path}") {
            "GET /preview-config" -> TestBackend.json("""{"notice":{"id":"n1","text":"Maintenance tonight","action_label":"Details",
                "action_url":"https://status.example/n1","dismissible":true}}""")
            "GET /billing/status" -> TestBackend.json(status)
            "POST /billing/payg/toggle" -> TestBackend.json("""{"enabled":false}""")
            "POST /billing/checkout" -> TestBackend.json("""{"paymentId":"p1","redirectUrl":"https://pay.example/p1","provider":"stub",
                "plan":"${JSONObject(body).getString("plan")}","amountKopeks":59900}""")
            "GET /api/dictionary" -> TestBackend.json(JSONObject().put("terms", org.json.JSONArray(terms)).toString())
            "POST /api/dictionary", "DELETE /api/dictionary" -> synchronized(terms) {
                val term = JSONObject(body).getString("term")
                when {
                    term.length > 64 -> TestBackend.json("""{"error":"term is too long, max 64"}""", 422)
                    r.method == "POST" && term in terms -> MockResponse().setResponseCode(409)
                    r.method == "DELETE" && term !in terms -> MockResponse().setResponseCode(404)
                    else -> { if (r.method == "POST") terms.add(term) else terms.remove(term)
                        // An emptied dictionary is answered with an empty body.
                        if (terms.isEmpty()) MockResponse() else TestBackend.json(JSONObject().put("terms", org.json.JSONArray(terms)).toString()) }
                }
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    @Before fun setUp() {
        TestBackend.reset(app, routes = ::route)
        OnboardingState.markCompleted(app)
    }

    private fun open(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { texts(activity.window.decorView).contains("Maintenance tonight") }
        return activity
    }

    private fun MainActivity.root() = window.decorView
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The next ACTION_VIEW that the screen started (the permission request may come first). */
    private fun viewStarted(a: MainActivity): Intent {
        var view: Intent? = null
        waitUntil {
            generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.let { view = it }
            view != null
        }
        return view!!
    }

    @Test fun historyListsNewestFirstSearchesCopiesDeletesAndClears() {
        listOf("alpha one", "beta two", "gamma three").forEachIndexed { i, t ->
            HistoryStore.append(app, HistoryStore.Entry("e$i", 1000L * (i + 1), 1, "clean", t, t.uppercase(), HistoryStore.STATUS_DELIVERED, HistoryStore.SOURCE_LIVE))
        }
        val a = open()
        val shown = texts(a.root()).filter { it.endsWith("ONE") || it.endsWith("TWO") || it.endsWith("THREE") }
        assertEquals(listOf("GAMMA THREE", "BETA TWO", "ALPHA ONE"), shown)

        find(a.root(), EditText::class.java) { it.hint == "Search history" }!!.setText("beta")
        waitUntil { "GAMMA THREE" !in texts(a.root()) }
        assertTrue("BETA TWO" in texts(a.root()))
        button(a.root(), "Copy").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("BETA TWO", clipboard.primaryClip!!.getItemAt(0).text.toString())
        button(a.root(), "Delete").performClick()
        waitUntil { "BETA TWO" !in texts(a.root()) }
        assertEquals(listOf("e2", "e0"), HistoryStore.list(app).map { it.id })

        find(a.root(), EditText::class.java) { it.hint == "Search history" }!!.setText("")
        button(a.root(), "Clear all").performClick()
        assertEquals(2, HistoryStore.count(app))
        confirmDialog()
        waitUntil { "No history yet" in texts(a.root()) }
        assertEquals(0, HistoryStore.count(app))
    }

    private fun addTerm(a: MainActivity, term: String) {
        find(a.root(), EditText::class.java) { it.hint == "New term" }!!.setText(term)
        button(a.root(), "+").performClick()
    }

    @Test fun dictionaryAddsRemovesAndShowsEachError() {
        val a = open()
        addTerm(a, "Alpha"); waitUntil { "Alpha" in texts(a.root()) }
        addTerm(a, "Beta"); waitUntil { "2 / 100" in texts(a.root()) }
        addTerm(a, "Alpha"); waitUntil { "This term is already there" in texts(a.root()) }
        addTerm(a, "x".repeat(65)); waitUntil { "Термин длиннее 64 символов." in texts(a.root()) }
        val row = find(a.root(), TextView::class.java) { it.text == "Alpha" }!!.parent as android.view.ViewGroup
        row.getChildAt(1).performClick()
        waitUntil { "1 / 100" in texts(a.root()) }
        assertEquals(listOf("Beta"), terms)
        assertFalse("Alpha" in texts(a.root()))
        (find(a.root(), TextView::class.java) { it.text == "Beta" }!!.parent as android.view.ViewGroup).getChildAt(1).performClick()
        waitUntil { "0 / 100" in texts(a.root()) }
        assertTrue("The dictionary is empty" in texts(a.root()))

        AuthStore.clear(app)
        a.refresh()
        waitUntil { "Session expired, sign in again" in texts(a.root()) }
    }

    @Test fun planShowsStatusSwitchesPaygAndStartsCheckout() {
        val a = open()
        waitUntil { "Free plan" in texts(a.root()) }
        assertTrue("2:00 of 30:00 min a month" in texts(a.root()))
        val payg = find(a.root(), CheckBox::class.java) { it.text == "Pay as you go beyond the plan" }!!
        assertTrue(payg.isEnabled && !payg.isChecked)
        payg.performClick()
        waitUntil { TestBackend.requests.any { it.path == "/billing/payg/toggle" } }
        assertEquals(true, JSONObject(TestBackend.requests.single { it.path == "/billing/payg/toggle" }.body.readUtf8()).getBoolean("enabled"))
        waitUntil { !payg.isChecked } // the server answered that it stays off

        button(a.root(), "Upgrade plan").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(dialog.listView).performItemClick(1)
        assertEquals("https://pay.example/p1", viewStarted(a).dataString)
        assertEquals("pro", JSONObject(TestBackend.requests.single { it.path == "/billing/checkout" }.body.readUtf8()).getString("plan"))
    }

    @Test fun noticeActionOpensItsUrlAndDismissHidesIt() {
        val a = open()
        button(a.root(), "Details").performClick()
        val view = viewStarted(a)
        assertEquals(Intent.ACTION_VIEW to "https://status.example/n1", view.action to view.dataString)
        button(a.root(), "✕").performClick()
        waitUntil { "Maintenance tonight" !in texts(a.root()) }
        assertTrue(NoticeClient.isDismissed(app, "n1"))
    }

    @Test fun settingsKeepLanguageStyleAndInterfaceLanguageAndLogOut() {
        val a = open()
        val radios = find(a.root(), TextView::class.java) { it.text == "Recognition language" }!!
        val parent = radios.parent as android.view.ViewGroup
        val recognition = parent.getChildAt(parent.indexOfChild(radios) + 1) as android.view.ViewGroup
        recognition.getChildAt(2).performClick()
        assertEquals("en", LanguageStore.get(app))
        button(a.root(), "formal").performClick()
        assertEquals(DictationStyle.FORMAL, StyleStore.get(app))
        val ui = find(a.root(), TextView::class.java) { it.text == "Interface language" }!!
        (parent.getChildAt(parent.indexOfChild(ui) + 1) as android.view.ViewGroup).getChildAt(1).performClick()
        assertEquals("en", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        assertTrue("Version: 2.0.0-71" in texts(a.root()))
        button(a.root(), "Log out").performClick()
        assertEquals(null, AuthStore.token(app))
    }

    @Test @Config(qualifiers = "ru")
    fun screenTextsFollowTheLocale() {
        val a = open()
        assertTrue(texts(a.root()).containsAll(listOf("Личный словарь", "Тариф", "Настройки")))
    }
}
