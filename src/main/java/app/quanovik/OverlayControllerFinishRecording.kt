package app.quanovik

/**
 * Checks run in order: text, concurrent limit, network error, other error, else discard.
 */
suspend fun finishRecording(controller: OverlayController, requestId: String, clean: String?, pendingId: String?, target: RecordingTarget?, concurrentMsg: String?, networkErr: Boolean, otherErr: Boolean, durationMs: Long, style: String, partialSnap: String) {
            // The request leaves inFlightPool on every outcome, before the badge refresh.
            controller.inFlightPool.remove(requestId)
            controller.updateBubbleBadge()
            // Recognized text wins over any error flag that is set.
            if (!clean.isNullOrBlank()) {
                var savedOk = true
                if (pendingId != null) {
                    // Persist to local history before pasting.
                    savedOk = HistoryStore.append(controller.ctx, HistoryStore.Entry(
                        id = pendingId, createdAt = System.currentTimeMillis(),
                        durationSec = (durationMs / 1000L).toInt(), style = style,
                        textRaw = partialSnap.ifEmpty { clean }, textClean = clean,
                        status = HistoryStore.STATUS_DELIVERED, source = HistoryStore.SOURCE_LIVE))
                }
                // If the history save fails, the pending recording stays queued.
                if (savedOk && pendingId != null) {
                    // Transcription done and saved — drop the pending recording.
                    PendingQueue.discard(controller.ctx, pendingId)
                    // A pending item just left the queue — re-enforce retention now.
                    HistoryStore.pruneRetention(controller.ctx)
                }
                // Pasting happens even when the save failed or there is no pendingId.
                controller.pasteToTarget(target, clean)
            } else if (concurrentMsg != null) {
                // Server-side concurrent limit: keep the recording queued and count the retry.
                if (pendingId != null) PendingQueue.bumpRetry(controller.ctx, pendingId, "concurrent limit")
                // This notification is shown even when there is no pendingId to retry.
                PendingTextManager.showNotification(
                    controller.ctx,
                    "А-ГОЛОС: лимит записей",
                    concurrentMsg,
                    target?.packageName
                )
            } else if (networkErr && pendingId != null) {
                // Transient network error: keep the recording queued for retry.
                PendingQueue.bumpRetry(controller.ctx, pendingId, "network down at stop")
            } else if (otherErr && pendingId != null) {
                // Other error: keep the recording queued for retry and tell the user.
                PendingQueue.bumpRetry(controller.ctx, pendingId, "unexpected error at stop")
                PendingTextManager.showNotification(
                    controller.ctx,
                    "А-ГОЛОС: не отправлено",
                    "Запись сохранена — отправим автоматически",
                    target?.packageName
                )
            } else {
                // Nothing recognized: retrying would give the same result, so discard.
                if (pendingId != null) PendingQueue.discard(controller.ctx, pendingId)
                // With no pendingId, network and other errors also end up in this branch.
                PendingTextManager.showNotification(
                    controller.ctx,
                    "А-ГОЛОС: не распознано",
                    "Попробуйте снова",
                    target?.packageName
                )
            }
}
