/*
 * Keeps the backend bearer token in private SharedPreferences; token treats a missing or blank
 * value as signed out, and clear removes it.
 */
package app.quanovik

import android.content.Context

/**
 * Сессия устройства: bearer-токен бэкенда. Лежит в SharedPreferences.
 * Вход в аккаунт не часть этого кода: у вошедшего устройства токен уже здесь.
 */
object AuthStore {
    private const val PREFS = "quanovik-auth"
    private const val KEY_TOKEN = "token"

    /** A blank stored value counts as no session. */
    fun token(ctx: Context): String? =
        prefs(ctx).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun clear(ctx: Context) {
        // apply writes to disk in the background, but token reads null straight after.
        prefs(ctx).edit().remove(KEY_TOKEN).apply()
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
