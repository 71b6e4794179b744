package app.quanovik

import android.content.Context
import android.os.Build
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * CrashReporter — отправка краш-репортов на сервер.
 *
 * ═══════════ КАК РАБОТАЕТ ═══════════
 *
 * 1. Установка `UncaughtExceptionHandler` — при падении обработчик
 *    сохраняет полный stack-trace + Android-метаданные в файл в каталоге
 *    `crashes` внутри filesDir приложения.
 *
 * 2. CrashReporter.shipPending читает эти файлы и шлёт их POST-ом на
 *    /client-crash. После успешной отправки файл удаляется. Если отправка
 *    не удалась (сеть) — остаётся до следующей попытки, лимит 5 отчётов.
 *
 * 3. Отчёт содержит:
 *    - время падения, версию приложения, Android-версию, модель устройства
 *    - полный stack-trace с thread-name
 */
object CrashReporter {

    /**
     * Reports found on disk are capped at this count; writeReport drops the oldest to make room
     * for a new one.
     */
    private const val TAG = "CrashReporter"
    private const val DIR = "crashes"
    private const val MAX_REPORTS = 5

    @Volatile private var installed = false

    /**
     * Короткий HTTP-client для отправки краш-репортов. 2-секундный timeout
     * (короткий, чтобы старт приложения не подвисал на плохом канале).
     */
    private val crashHttp: OkHttpClient by lazy {
        // Each timeout applies to its own phase (connect, write, read), not to the whole call, so
        // one upload can take longer than 2 s.
        OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Подключить `UncaughtExceptionHandler`. Предыдущий обработчик
     * вызывается после сохранения отчёта.
     */
    fun install(ctx: Context) {
        // Double-checked with the @Volatile flag. The second check under the lock stops two racing
        // calls from chaining the handler twice.
        if (installed) return
        synchronized(this) {
            if (installed) return
            // The application context is held so the global handler never keeps an Activity alive.
            val appCtx = ctx.applicationContext
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                runCatching {
                    val report = buildString {
                        appendLine("thread: ${thread.name}")
                        appendLine()
                        val sw = java.io.StringWriter()
                        throwable.printStackTrace(java.io.PrintWriter(sw))
                        append(sw.toString())
                    }
                    val saved = writeReport(appCtx, "crash", report)
                    if (saved != null) {
                        // Пытаемся быстро отправить прямо здесь — процесс
                        // вот-вот умрёт. Ждём поток не дольше 2.5 с, затем
                        // передаём управление предыдущему обработчику.
                        val t = Thread({
                            runCatching { ship(appCtx, saved, crashHttp) }
                        }, "quanovik-crash-ship")
                        t.start()
                        // Returns after at most 2.5 s even if the upload is still running. The
                        // file stays on disk for shipPending.
                        t.join(2500L)
                    }
                }
                // Always reached, even when no report was saved, so the previously installed
                // handling of the crash is kept.
                prev?.uncaughtException(thread, throwable)
            }
            installed = true
        }
    }

    /**
     * Ловит «молчаливые» умирания приложения — когда процесс умер
     * в процессе запуска до первого кадра.
     *
     * Как работает:
     *  - На каждом старте пишем в `launch-state.txt` breadcrumb:
     *    `phase ts=...`. Фазы: `app_oncreate`, `activity_oncreate:<name>`,
     *    `first_frame`.
     *  - Если при следующем старте в файле осталась любая фаза кроме
     *    `first_frame` — значит предыдущий процесс умер до первого кадра.
     *
     * Отчёт будет отправлен на сервер при ближайшем `shipPending`.
     */
    fun onAppCreate(ctx: Context) {
        val stateFile = File(ctx.filesDir, LAUNCH_FILE)
        try {
            // Посмотрели что было записано в прошлый раз. Если там не
            // first_frame — значит мы из недо-запуска.
            if (stateFile.exists()) {
                // Any breadcrumb other than first_frame counts as a failed launch, including a
                // bare app_oncreate. An empty file is ignored.
                val last = stateFile.readText().trim()
                if (last.isNotEmpty() &&
                    !last.startsWith(PHASE_FRAME)) {
                    writeReport(
                        ctx,
                        "launch-failure",
                        buildString {
                            appendLine("previous launch died before first frame")
                            appendLine("last breadcrumb: $last")
                        },
                    )
                }
            }
        } catch (_: Exception) { /* не критично */ }
        // Written only after the old state is read; writing first would erase the evidence.
        breadcrumb(ctx, PHASE_APP)
    }

    /**
     * Зови из каждого Activity.onCreate — записывает breadcrumb фазы,
     * пока первый кадр ещё не отмечен.
     */
    fun onActivityCreate(ctx: Context, name: String) {
        // Once the first frame is marked, later activities do not overwrite first_frame, so a
        // death after that point is not reported as a failed launch.
        if (!firstFrameMarked) breadcrumb(ctx, "$PHASE_ACTIVITY:$name")
    }

    private const val PHASE_APP = "app_oncreate"
    private const val PHASE_ACTIVITY = "activity_oncreate"
    private const val PHASE_FRAME = "first_frame"
    private const val LAUNCH_FILE = "launch-state.txt"
    @Volatile private var firstFrameMarked = false

    /**
     * Помечает что первый кадр уже нарисовался — значит живы.
     */
    fun markFirstFrame(ctx: Context) {
        // Only the first call writes the breadcrumb.
        if (firstFrameMarked) return
        firstFrameMarked = true
        breadcrumb(ctx, PHASE_FRAME)
    }

    private fun breadcrumb(ctx: Context, phase: String) {
        try {
            val f = File(ctx.applicationContext.filesDir, LAUNCH_FILE)
            // writeText replaces the file, so it only ever holds the latest phase.
            f.writeText("$phase ts=${System.currentTimeMillis()} v=${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE}) d=${BuildConfig.DISTRIBUTION}")
        } catch (_: Exception) { /* не критично */ }
    }

    /**
     * Watchdog от зависания main thread на запуске.
     *
     * Как работает: в отдельном daemon-потоке периодически постим Runnable в
     * main looper; если он не выполнился за 6 сек — снимаем main-thread stack
     * и пишем отчёт `anr-launch`. Проверка длится не дольше 30 сек и
     * срабатывает не более одного раза.
     */
    @Volatile private var anrReported = false

    fun startLaunchWatchdog(ctx: Context) {
        val appCtx = ctx.applicationContext
        val main = android.os.Handler(Looper.getMainLooper())
        val t = Thread({
            // Следим только первые 30 сек после старта.
            val deadline = System.currentTimeMillis() + 30_000L
            // anrReported is shared by every watchdog thread, so one report stops all of them.
            while (System.currentTimeMillis() < deadline && !anrReported) {
                val latch = java.util.concurrent.CountDownLatch(1)
                main.post { latch.countDown() }
                try {
                    // The probe counts down only when the main looper runs it. Waiting 6 s without
                    // that means main is blocked.
                    if (!latch.await(6, TimeUnit.SECONDS)) {
                        // Main завис. Снимаем стек + пишем отчёт.
                        anrReported = true
                        // The stack is read while main is still stuck, so it shows where it is
                        // blocked.
                        val st = Looper.getMainLooper().thread.stackTrace
                            .joinToString("\n") { "\tat $it" }
                        writeReport(
                            appCtx,
                            "anr-launch",
                            buildString {
                                appendLine("main thread unresponsive >6s during launch")
                                appendLine("main thread stack:")
                                append(st)
                            },
                        )
                        return@Thread
                    }
                    // There is 1 s between probes, so each loop takes at least 1 s even when main
                    // is responsive.
                    Thread.sleep(1000)
                } catch (_: InterruptedException) {
                    return@Thread
                }
            }
        }, "quanovik-anr-watchdog")
        // A daemon thread does not keep the process alive.
        t.isDaemon = true
        t.start()
    }

    /**
     * Пытается отправить все сохранённые отчёты на сервер.
     *
     * Неблокирующий старт (запускает в IO-scope). При сетевой ошибке
     * остальные отчёты откладываются; отчёт, вызвавший другую ошибку,
     * удаляется.
     */
    fun shipPending(ctx: Context) {
        val appCtx = ctx.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val dir = File(appCtx.filesDir, DIR)
            // Names are crash-<millis>, so sorting by name sends oldest first. No directory yields
            // null and nothing is sent.
            val files = dir.listFiles()?.sortedBy { it.name } ?: return@launch

            for (f in files) {
                try {
                    ship(appCtx, f, QuanovikHttp.client)
                } catch (e: IOException) {
                    Log.i(TAG, "crash upload deferred: ${e.message}")
                    break // попробуем в следующий раз
                } catch (e: Exception) {
                    Log.w(TAG, "crash upload failed, dropping ${f.name}", e)
                    f.delete()
                }
            }
        }
    }

    private fun ship(ctx: Context, f: File, http: OkHttpClient) {
        val body = f.readText().toRequestBody("text/plain; charset=utf-8".toMediaType())
        val req = Request.Builder().url("${BuildConfig.BACKEND_URL}/client-crash").post(body).apply {
            AuthStore.token(ctx)?.let { header("Authorization", "Bearer $it") }
        }.build()
        // use closes the response body on every path, including the throw.
        http.newCall(req).execute().use { resp ->
            if (resp.isSuccessful) {
                Log.i(TAG, "crash report shipped: ${f.name}")
                f.delete()
            } else if (resp.code in 400..499) {
                // Сервер отверг отчёт — удаляем, не ретраим вечно.
                Log.w(TAG, "crash report rejected ${resp.code}, dropping ${f.name}")
                f.delete()
            } else {
                throw IOException("server ${resp.code}")
            }
        }
    }

    /**
     * Пишет отчёт тега [kind] (`crash`, `launch-failure`, `anr-launch`)
     * в `crashes/crash-<ts>.txt`. При превышении лимита MAX_REPORTS старые
     * удаляются. Возвращает сохранённый файл или null.
     */
    private fun writeReport(ctx: Context, kind: String, body: String): File? {
        return try {
            val dir = File(ctx.filesDir, DIR).apply { if (!exists()) mkdirs() }

            // Лимит — чтобы не заспамить память телефона.
            dir.listFiles()?.sortedBy { it.name }?.let { files ->
                if (files.size >= MAX_REPORTS) {
                    // Keeps MAX_REPORTS - 1 files so the new one fits. With 5 files, 1 is deleted;
                    // with 7, 3 are.
                    files.take(files.size - MAX_REPORTS + 1).forEach { it.delete() }
                }
            }

            val header = buildString {
                appendLine("kind: $kind")
                appendLine("time: ${System.currentTimeMillis()}")
                appendLine("version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                appendLine("distribution: ${BuildConfig.DISTRIBUTION}")
                appendLine("android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                appendLine("device: ${Build.MANUFACTURER} ${Build.MODEL}")
                appendLine()
            }
            val report = header + body
            File(dir, "crash-${System.currentTimeMillis()}.txt").apply {
                writeText(report)
            }
        } catch (e: Exception) {
            Log.w(TAG, "writeReport($kind) failed", e)
            null
        }
    }
}
