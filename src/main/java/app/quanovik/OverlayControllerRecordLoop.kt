package app.quanovik

import android.media.AudioRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.recordLoop(minBuf: Int, controller: OverlayController, rec: AudioRecord) {
        // The buffer holds at least 4096 bytes, even if minBuf is smaller, zero or negative.
        val bs = ByteArray(minBuf.coerceAtLeast(4096))
        while (isActive && controller.state == OverlayController.State.RECORDING) {
            val n = rec.read(bs, 0, bs.size)
            // A zero or negative read result is skipped. The loop ends only on cancellation or
            // when the state leaves RECORDING.
            if (n > 0) {
                // Synchronize writes on pcmBuffer so they cannot interleave with other users of the buffer.
                synchronized(controller.pcmBuffer) { controller.pcmBuffer.write(bs, 0, n) }
                // Failures on activePcm are swallowed, so pcmBuffer keeps getting audio.
                try { controller.activePcm?.write(bs, 0, n) } catch (_: Exception) {}
            }
        }
}
