package app.quanovik

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Сервис доступности: показывает пузырь диктовки поверх любого приложения и запоминает
 * поле ввода, в котором был фокус, как цель вставки.
 */
class QuanovikAccessibilityService : AccessibilityService() {
    var overlay: OverlayController? = null
        private set

    override fun onServiceConnected() {
        super.onServiceConnected()
        overlay = OverlayController(this).also { it.show() }
        PendingRunner.start(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val type = event?.eventType ?: return
        if (type != AccessibilityEvent.TYPE_VIEW_FOCUSED && type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val node = event.source?.takeIf { it.isEditable } ?: focusedEditable(rootInActiveWindow) ?: return
        // The bubble's own window is never a target.
        if (node.packageName?.toString() == packageName) return
        overlay?.target = RecordingTarget(
            packageName = node.packageName?.toString() ?: event.packageName?.toString().orEmpty(),
            chatTitle = node.window?.title?.toString()?.ifBlank { null },
            nodeViewId = node.viewIdResourceName,
            nodeWindowId = node.windowId,
            capturedAt = System.currentTimeMillis(),
        )
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        overlay?.hide()
        overlay = null
        super.onDestroy()
    }

    /** The target's editable node: by window and view id, else the focused editable node. */
    fun findTargetNode(t: RecordingTarget): AccessibilityNodeInfo? {
        val roots = windows.filter { it.id == t.nodeWindowId }.mapNotNull { it.root } +
            listOfNotNull(rootInActiveWindow)
        if (t.nodeViewId != null) {
            roots.firstNotNullOfOrNull { r -> walk(r).firstOrNull { it.isEditable && it.viewIdResourceName == t.nodeViewId } }
                ?.let { return it }
        }
        return roots.firstNotNullOfOrNull { focusedEditable(it) }
    }

    private fun focusedEditable(root: AccessibilityNodeInfo?): AccessibilityNodeInfo? =
        root?.let { r -> walk(r).firstOrNull { it.isEditable && it.isFocused } }

    private fun walk(node: AccessibilityNodeInfo): Sequence<AccessibilityNodeInfo> = sequence {
        yield(node)
        for (i in 0 until node.childCount) node.getChild(i)?.let { yieldAll(walk(it)) }
    }
}
