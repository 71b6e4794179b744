package app.quanovik

import android.media.AudioRecord
import android.util.Log

// Reads PCM from the recorder into trialPcm until trialRecording is cleared or a read fails.
internal fun MainActivity.recordTrialAudio(minBuf: Int, rec: AudioRecord) {
    // Each read asks for at least 4096 bytes, even when the recorder's minimum buffer is smaller.
    val bufSize = minBuf.coerceAtLeast(4096)
    val bs = ByteArray(bufSize)
    while (trialRecording) {
        val read = try { rec.read(bs, 0, bufSize) } catch (e: Exception) {
            Log.w("MainActivity", "trial read aborted", e); break
        }
        // Writes are locked because trialPcm is also accessed elsewhere. A zero-byte read just
        // loops again, and negative error codes stop recording.
        if (read > 0) synchronized(trialPcm) { trialPcm.write(bs, 0, read) }
        else if (read < 0) break
    }
}
