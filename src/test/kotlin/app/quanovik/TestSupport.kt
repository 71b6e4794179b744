package app.quanovik

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** One MockWebServer for the JVM; BuildConfig.BACKEND_URL is read once, so it is set before it loads. */
object TestBackend {
    private val server = MockWebServer()
    val url: String
    @Volatile var handler: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return handler(request)
            }
        }
        server.start()
        url = server.url("/").toString().trimEnd('/')
        System.setProperty("quanovik.backend", url)
        System.setProperty("quanovik.releases", url)
        check(BuildConfig.BACKEND_URL == url) { "BuildConfig loaded before the test backend" }
    }

    /** Each test starts with its own routes, a stored session and the process-wide singletons reset. */
    fun reset(ctx: Context, token: String? = "t0k", routes: (RecordedRequest) -> MockResponse) {
        requests.clear()
        handler = routes
        if (token != null) ctx.getSharedPreferences("quanovik-auth", 0).edit().putString("token", token).commit()
        PendingRunner::class.java.getDeclaredField("job").apply { isAccessible = true }.let { f ->
            (f.get(PendingRunner) as? kotlinx.coroutines.Job)?.cancel()
            f.set(PendingRunner, null)
        }
        PendingRunner::class.java.getDeclaredField("connCallback").apply { isAccessible = true }.set(PendingRunner, null)
        waitForRunner()
        CrashReporter::class.java.getDeclaredField("firstFrameMarked").apply { isAccessible = true }.set(CrashReporter, false)
        ShadowAudioRecord.clearSource()
    }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)
}

/** Waits until no queue pass runs, so that the next kick starts one of its own. */
fun waitForRunner() = PendingRunner::class.java.getDeclaredField("inFlight").apply { isAccessible = true }
    .let { f -> waitUntil { !(f.get(PendingRunner) as java.util.concurrent.atomic.AtomicBoolean).get() } }

/** Runs the main looper (and its clock) until [cond] holds; IO threads go on in real time meanwhile. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Every text shown under [v], in order. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun <T : View> find(v: View, type: Class<T>, pred: (T) -> Boolean = { true }): T? {
    if (type.isInstance(v) && v.visibility == View.VISIBLE && pred(type.cast(v))) return type.cast(v)
    if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type, pred)?.let { return it }
    return null
}

fun button(root: View, label: String) =
    find(root, TextView::class.java) { it.isClickable && it.text.toString() == label } ?: error("no button $label in ${texts(root)}")

/** Feeds [pcm] through AudioRecord at the speed a microphone would, then silence. */
fun feedMicrophone(pcm: ByteArray) {
    var pos = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val n = sizeInBytes.coerceAtMost(3200)
            Thread.sleep(n / 32L)
            synchronized(this) {
                for (i in 0 until n) audioData[offsetInBytes + i] = if (pos + i < pcm.size) pcm[pos + i] else 0
                pos += n
            }
            return n
        }
    })
}
