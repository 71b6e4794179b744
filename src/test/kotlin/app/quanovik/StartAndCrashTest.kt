package app.quanovik

import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartAndCrashTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val crashes get() = File(app.filesDir, "crashes")
    @Volatile private var crashCode = 200

    @Before fun setUp() {
        TestBackend.reset(app) { r ->
            if (r.path == "/client-crash") MockResponse().setResponseCode(crashCode) else MockResponse().setResponseCode(404)
        }
    }

    @Test fun bootsTheAppAndItsLauncherActivityWithBreadcrumbs() {
        assertTrue(app is QuanovikApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).create()
        val state = File(app.filesDir, "launch-state.txt")
        assertTrue(state.readText().startsWith("activity_oncreate:MainActivity"))
        controller.start().resume().visible()
        waitUntil { state.readText().startsWith("first_frame") }
        assertTrue(texts(controller.get().window.decorView).isNotEmpty())
    }

    @Test fun uncaughtCrashIsSavedAndShipped() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        CrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.set(CrashReporter, false)
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            CrashReporter.install(app)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        val sent = TestBackend.requests.single { it.path == "/client-crash" }
        assertEquals("Bearer t0k", sent.getHeader("Authorization"))
        assertTrue(sent.body.readUtf8().let { it.contains("kind: crash") && it.contains("boom") })
        assertTrue(crashes.listFiles()!!.isEmpty())
    }

    @Test fun launchThatDiedBeforeItsFirstFrameIsReportedAndKeptWhileTheServerFails() {
        File(app.filesDir, "launch-state.txt").writeText("activity_oncreate:MainActivity ts=1")
        CrashReporter.onAppCreate(app)
        assertEquals(1, crashes.listFiles()!!.size)
        crashCode = 503
        CrashReporter.shipPending(app)
        waitUntil { TestBackend.requests.size == 1 }
        Thread.sleep(200)
        assertEquals(1, crashes.listFiles()!!.size)
        crashCode = 200
        CrashReporter.shipPending(app)
        waitUntil { crashes.listFiles()!!.isEmpty() }
        assertTrue(TestBackend.requests.last().body.readUtf8().contains("kind: launch-failure"))
    }
}
