package app.quanovik

/**
 * Снимок цели диктовки: пакет приложения, заголовок чата, viewId и
 * windowId узла, время захвата.
 */
data class RecordingTarget(
    val packageName: String,
    val chatTitle: String?,
    val nodeViewId: String?,
    val nodeWindowId: Int,
    val capturedAt: Long,
)
