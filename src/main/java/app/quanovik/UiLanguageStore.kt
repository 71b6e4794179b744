package app.quanovik

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Язык интерфейса (UI-язык). Лежит в SharedPreferences «quanovik_prefs».
 *
 * При первом запуске берём из локали ОС — русская = ru, всё остальное
 * = en.
 *
 * Применение — через AppCompatDelegate.setApplicationLocales.
 *
 * [saveOnly] только сохраняет выбор, не применяя его.
 */
object UiLanguageStore {
    private const val PREFS = "quanovik_prefs"
    private const val KEY = "ui_language"

    /** Сохраняет выбор без применения. */
    fun saveOnly(ctx: Context, code: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, code).apply()
    }

    /** Применяет сохранённый язык. */
    fun applyStored(ctx: Context) {
        applyLocale(get(ctx))
    }

    /** Код сохранённого языка; на первом запуске — дефолт по локали ОС. */
    fun get(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, defaultFromOs()) ?: defaultFromOs()

    /** Сохранить + сразу применить. */
    fun set(ctx: Context, code: String) {
        saveOnly(ctx, code)
        // The choice is saved before it is applied, so it persists even if applying recreates
        // activities.
        applyLocale(code)
    }

    /** Применить язык к UI прямо сейчас (setApplicationLocales). */
    private fun applyLocale(code: String) {
        // The code is passed unchecked as a language tag list.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code))
    }

    /** "ru" для русской локали, "en" для всего остального. */
    fun defaultFromOs(): String =
        if (Locale.getDefault().language.startsWith("ru")) "ru" else "en"
}
