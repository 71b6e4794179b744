/*
 * Stores onboarding progress in its own private SharedPreferences file: a completion flag, the
 * chosen scenarios as one comma-joined string, and a style that is also pushed to StyleStore.
 * getStyle falls back to StyleStore when nothing is saved here, so after reset it reports
 * StyleStore's value.
 */
package app.quanovik

import android.content.Context

object OnboardingState {
    private const val PREFS = "quanovik-onboarding"
    private const val KEY_COMPLETED = "completed"

    fun isCompleted(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_COMPLETED, false)

    fun markCompleted(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_COMPLETED, true).apply()
    }

    fun saveScenario(ctx: Context, scenarios: Set<String>) {
        prefs(ctx).edit()
            .putString(KEY_SCENARIO, scenarios.joinToString(","))
            .apply()
    }

    fun saveStyle(ctx: Context, style: String) {
        prefs(ctx).edit().putString(KEY_STYLE, style).apply()
        // Also apply the style to the app-wide StyleStore
        val s = DictationStyle.entries.find { it.raw == style }
        if (s != null) StyleStore.set(ctx, s)
    }

    fun getStyle(ctx: Context): String =
        prefs(ctx).getString(KEY_STYLE, null) ?: StyleStore.get(ctx).raw

    fun reset(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }

    const val KEY_STYLE = "selected_style"
    const val KEY_SCENARIO = "scenario"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
