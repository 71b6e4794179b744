package app.quanovik

import org.junit.Assert.assertEquals
import org.junit.Test

/** The draft's schedule and lane rules that the bubble runs on. */
class PreviewRulesTest {
    @Test fun scheduleRampsFastThenSettlesOnTheTick() {
        val p = PreviewRamp.sanitize(7.0, 5.0, 1.0, 2.0, 10.0)
        assertEquals(listOf(1000L, 3000L, 5000L, 7000L, 9000L, 14000L, 19000L), PreviewRamp.scheduleMs(p, 20_000))
    }

    @Test fun sanitizeDefaultsNonFiniteValuesAndOrdersFirstStepAndTick() {
        assertEquals(PreviewRamp.Profile(7.0, 5.0, 1.0, 2.0, 10.0),
            PreviewRamp.sanitize(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN))
        val p = PreviewRamp.sanitize(100.0, 1.0, 4.0, 0.1, 500.0)
        assertEquals(PreviewRamp.Profile(60.0, 4.0, 4.0, 4.0, 84.0), p)
        assertEquals(0.0, PreviewRamp.sanitize(7.0, 5.0, 3.0, 3.0, 1.0).fastUntilSec, 0.0)
    }

    @Test fun laneSendsPreviewsUntilTheFirstChunkThenOnlyChunks() {
        val gate = 16000 * PreviewLane.CHUNK_GATE_SEC
        assertEquals(PreviewLane.Action.SEND_PREVIEW, PreviewLane.decide(false, gate * 2, 16000, true))
        assertEquals(PreviewLane.Action.SEND_PREVIEW, PreviewLane.decide(true, gate - 1, 16000, false))
        assertEquals(PreviewLane.Action.SEND_CHUNK, PreviewLane.decide(true, gate, 16000, true))
        assertEquals(PreviewLane.Action.SKIP, PreviewLane.decide(true, gate - 1, 16000, true))
    }
}
