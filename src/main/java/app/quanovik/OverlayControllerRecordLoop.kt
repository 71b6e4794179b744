package app.quanovik

import android.media.AudioRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.recordLoop(minBuf: Int, controller: OverlayController, rec: AudioRecord) {
        // The buffer holds at least 4096 bytes, even if minBuf is smaller, zero or negative.
        val bs = ByteArray(minBuf.coerceAtLeast(4096))
        while (isActive && controller.state == OverlayController.State.RECORDING) {
            val n = rec.read(bs, 0, bs.size)
            // A zero read result is skipped. A negative one is an error code that recurs on every
            // read, so it ends the loop, as do cancellation and the state leaving RECORDING.
            if (n < 0) break
            if (n > 0) {
                // Synchronize writes on pcmBuffer so they cannot interleave with other users of the buffer.
                synchronized(controller.pcmBuffer) { controller.pcmBuffer.write(bs, 0, n) }
                // Failures on activePcm are swallowed, so pcmBuffer keeps getting audio.
                try { controller.activePcm?.write(bs, 0, n) } catch (_: Exception) {}
            }
        }
}
