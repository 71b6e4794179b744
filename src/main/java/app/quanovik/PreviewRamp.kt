package app.quanovik

/**
 * Разгонная дорожка черновика — чистое ядро: первый тик рано, дальше
 * частые тики с шагом fast_step до fast_until, потом обычный tick.
 * PURE: гоняется на JVM.
 */
object PreviewRamp {
    data class Profile(
        val windowSec: Double,
        val tickSec: Double,
        val firstTickSec: Double,
        val fastStepSec: Double,
        val fastUntilSec: Double,
    )

    const val MAX_FAST_TICKS = 20

    /**
     * Ползунки настроек → профиль: нечисловые значения заменяются
     * дефолтами, остальные зажимаются в допустимые диапазоны; быстрый шаг
     * не меньше первого тика, tick не меньше быстрого шага, быстрая полоса
     * не длиннее [MAX_FAST_TICKS] шагов.
     */
    fun sanitize(
        w: Double,
        t: Double,
        ft: Double,
        fs: Double,
        fu: Double,
    ): Profile {
        // NaN passes through coerceIn unchanged, so non-finite input takes the default before any
        // clamping.
        val window = if (w.isFinite()) w.coerceIn(3.0, 60.0) else 7.0
        val tickRaw = if (t.isFinite()) t.coerceIn(1.0, 30.0) else 5.0
        val first = if (ft.isFinite()) ft.coerceIn(0.5, 30.0) else 1.0
        val stepRaw = if (fs.isFinite()) fs.coerceIn(0.5, 30.0) else 2.0
        val untilRaw = if (fu.isFinite()) fu.coerceIn(0.0, 120.0) else 10.0
        // Order matters: step is raised to first, then tick to step, so first <= step <= tick.
        val step = maxOf(stepRaw, first)
        val tick = maxOf(tickRaw, step)
        // Caps the fast band at 20 steps after the first tick. With step 2 and first 1, until is
        // at most 41 s.
        val until = minOf(untilRaw, MAX_FAST_TICKS * step + first)
        return Profile(
            windowSec = window,
            tickSec = tick,
            firstTickSec = first,
            fastStepSec = step,
            fastUntilSec = if (until < step) 0.0 else until,
        )
    }

    /**
     * Расписание тиков в мс от нажатия: первый на [Profile.firstTickSec],
     * дальше fast_step шаг до [Profile.fastUntilSec], потом tick.
     */
    fun scheduleMs(p: Profile, horizonMs: Long): List<Long> {
        val stepMs = (p.fastStepSec * 1000.0).toLong()
        val switchMs = (p.fastUntilSec * 1000.0).toLong()
        val tickMs = (p.tickSec * 1000.0).toLong()
        val out = ArrayList<Long>()
        var t = (p.firstTickSec * 1000.0).toLong()
        // The horizon is inclusive. The loop ends only because sanitize keeps step and tick
        // positive; a zero delay never advances t.
        while (t <= horizonMs) {
            out.add(t)
            // With first 1, step 2, until 10 and tick 5, ticks fall at 1000, 3000, 5000, 7000 and
            // 9000, then at 14000 and 19000.
            t += nextDelayMs(t, stepMs, switchMs, tickMs)
        }
        return out
    }

    /** Быстрый шаг, только если он целиком влезает в быструю полосу; иначе tick. */
    fun nextDelayMs(nextTickAtMs: Long, fastMs: Long, untilMs: Long, tickMs: Long): Long =
        if (nextTickAtMs + fastMs > untilMs) tickMs else fastMs
}
