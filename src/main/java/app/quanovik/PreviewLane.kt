package app.quanovik

/**
 * Решение дорожки черновика для инкрементального PTT:
 * принимает снимок длины записи и состояние дорожки, возвращает
 * действие. Чанк уходит, когда накопилось не меньше
 * [CHUNK_GATE_SEC] секунд новых сэмплов.
 * PURE — Android не нужен, гоняется на JVM.
 */
object PreviewLane {
    enum class Action { SEND_CHUNK, SEND_PREVIEW, SKIP }

    const val CHUNK_GATE_SEC = 6

    /**
     * @param incremental PTT-дорожка (false = всегда превью)
     * @param newSamples сэмплы, накопившиеся с прошлого запроса
     * @param sampleRate частота дискретизации записи
     * @param firstChunkSent первый чанк уже отправлен (→ далее только чанки)
     */
    fun decide(
        incremental: Boolean,
        newSamples: Int,
        sampleRate: Int,
        firstChunkSent: Boolean,
    ): Action = when {
        // A non-incremental lane always gets a preview, whatever the sample count or chunk state.
        !incremental -> Action.SEND_PREVIEW
        // Checked before firstChunkSent, so a full gate always sends a chunk. At 16000 Hz the gate
        // is 96000 new samples.
        newSamples >= sampleRate * CHUNK_GATE_SEC -> Action.SEND_CHUNK
        // Short audio still gets previews until the first chunk goes out; after that it waits with
        // SKIP.
        !firstChunkSent -> Action.SEND_PREVIEW
        else -> Action.SKIP
    }
}
