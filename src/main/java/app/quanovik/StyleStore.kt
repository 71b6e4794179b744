/*
 * Stores the style as its raw string under one key, so get decodes whatever set last wrote through
 * DictationStyle.fromRaw.
 */
package app.quanovik

import android.content.Context

/**
 * Выбор стиля диктовки. Лежит в SharedPreferences. Дефолт — CLEAN.
 */
object StyleStore {
    private const val PREFS = "quanovik-style"
    private const val KEY = "style"

    fun get(ctx: Context): DictationStyle {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, DictationStyle.CLEAN.raw)
        return DictationStyle.fromRaw(raw)
    }

    fun set(ctx: Context, style: DictationStyle) {
        // apply writes to disk asynchronously, but a following get already reads the new value
        // from memory.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, style.raw).apply()
    }
}
