package app.quanovik

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun releases(tag: String) {
        TestBackend.reset(app) { r ->
            when {
                r.path!!.startsWith("/repos/example-owner/example-releases/releases") && r.path!!.endsWith("page=1") ->
                    TestBackend.json("""[{"tag_name":"android-$tag","name":"$tag","body":"Faster drafts",
                        "assets":[{"name":"app.apk","browser_download_url":"${TestBackend.url}/dl/$tag/app.apk"}]}]""")
                r.path!!.startsWith("/repos/") -> TestBackend.json("[]")
                else -> MockResponse().setResponseCode(404)
            }
        }
        OnboardingState.markCompleted(app)
    }

    @Test fun newerReleaseIsOfferedDownloadedAndInstalledThroughTheFileProvider() {
        releases("v2.0.1-72")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Faster drafts"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }

        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        val id = (0L..9L).first { dm.getRequest(it) != null }
        val request = shadowOf(dm.getRequest(id))
        assertEquals("${TestBackend.url}/dl/v2.0.1-72/app.apk", request.uri.toString())
        val apk = File(a.getExternalFilesDir(null), "updates/quanovik-2.0.1-72.apk")
        assertEquals(apk.toURI().path, request.destination.path)

        apk.writeBytes(ByteArray(64) { 1 })
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("content://app.quanovik.fileprovider/updates/quanovik-2.0.1-72.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun olderReleaseIsNotOffered() {
        releases("v2.0.0-70")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { TestBackend.requests.any { it.path!!.endsWith("page=1") } }
        Thread.sleep(300)
        waitUntil { true }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
