/*
 * Builds one shared OkHttpClient whose two interceptors stamp every request with a distribution
 * header and with app, OS and device telemetry headers. init has to run first so that deviceId can
 * reach SharedPreferences; until then requests carry "unknown" as the device id. The device id is
 * made once, stored, and reused afterwards.
 */
package app.quanovik

import android.content.Context
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Общий OkHttpClient приложения с заголовками дистрибуции и телеметрии.
 */
object QuanovikHttp {
    private var _appCtx: Context? = null

    fun init(ctx: Context) {
        // Only the first call stores anything, and it keeps the application context rather than
        // the context passed in.
        if (_appCtx == null) _appCtx = ctx.applicationContext
    }

    /**
     * Interceptors run in the order they are added, so the distribution header is set before the
     * telemetry headers.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(DistributionInterceptor)
        .addInterceptor(TelemetryInterceptor)
        .build()

    // Sent on every outgoing request.
    private object DistributionInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response =
            chain.proceed(
                chain.request().newBuilder()
                    .header("X-App-Distribution", BuildConfig.DISTRIBUTION)
                    .build()
            )
    }

    // Стабильный анонимный id устройства, хранится в SharedPreferences
    // приложения; до init() — "unknown".
    private fun deviceId(): String = _appCtx?.let { c ->
        val p = c.getSharedPreferences("quanovik_telemetry", Context.MODE_PRIVATE)
        // On the first call there is no stored id, so a random UUID is created and saved with
        // apply(); later calls read that same value back.
        p.getString("device_id", null) ?: UUID.randomUUID().toString()
            .also { p.edit().putString("device_id", it).apply() }
    } ?: "unknown"

    // Значения санируются (печатный ASCII, не длиннее 80 символов) перед тем,
    // как лечь в заголовок.
    private fun sanitize(s: String): String =
        s.filter { it in ' '..'~' }.trim().take(80)

    // Телеметрия в заголовках; при любой ошибке запрос уходит без неё.
    private object TelemetryInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val req = try {
                // Each value goes through sanitize: a model "Pixel 7\n" keeps only characters from
                // ' ' to '~', giving "Pixel 7" after trim; non-ASCII letters are dropped.
                chain.request().newBuilder()
                    .header("X-App-Version", sanitize(BuildConfig.VERSION_NAME))
                    .header("X-Platform", "android")
                    .header("X-OS-Version", sanitize(android.os.Build.VERSION.RELEASE))
                    .header("X-Arch", sanitize(android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"))
                    .header("X-Device-Model", sanitize(android.os.Build.MODEL))
                    .header("X-Device-Id", deviceId())
                    .header("X-Locale", sanitize(Locale.getDefault().toLanguageTag()))
                    .build()
            } catch (_: Exception) { chain.request() }
            // This is either the request with telemetry headers or, if building it threw, the
            // untouched original request.
            return chain.proceed(req)
        }
    }
}
