package app.quanovik

import android.content.Context

// Язык распознавания. prefs "language": "auto" (автоопределение) | "ru" | "en".
// "ru"/"en" → передаётся как жёсткий язык; "auto" → null (auto-detect).

object LanguageStore {
    private const val PREFS = "quanovik_prefs"
    private const val KEY = "language"

    /**
     * getString is nullable, so "auto" is the fallback there too.
     */
    fun get(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "auto") ?: "auto"

    fun set(ctx: Context, code: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).apply()
    }

    // Жёсткий язык для распознавателя: "ru"/"en" либо null для авто.
    fun resolveForApi(ctx: Context): String? = get(ctx).takeIf { it == "ru" || it == "en" }

    // Отображаемое название выбранного языка.
    fun displayName(ctx: Context): String = when (get(ctx)) {
        "ru" -> "Русский"
        "en" -> "English"
        else -> "Авто"
    }
}
