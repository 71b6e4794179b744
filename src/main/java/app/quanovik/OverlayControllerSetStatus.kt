/*
 * Sets the overlay's look for a controller state: the status dot colour, the record button's glyph
 * and colours, the partial-text line, and whether the wave and timer show. RECORDING starts the
 * wave and timer loops through the controller, while TRANSCRIBING and every other state stop them
 * and hide their views. Each view is reached through a nullable reference, so a missing view is
 * skipped rather than failing. Because it changes Android views, callers need to run it on the
 * thread that owns those views.
 */
package app.quanovik

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

suspend fun setStatus(s: OverlayController.State, controller: OverlayController) {
        when (s) {
            OverlayController.State.RECORDING -> {
                controller.statusDotView?.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(0xFFF22A37.toInt())
                }
                // The button background is not set in this branch, so it keeps whatever the
                // previous state assigned.
                controller.recBtnView?.text = "■"
                controller.recBtnView?.setTextColor(Color.WHITE)
                // Show "Говорите…" placeholder only when there is NO live partial text.
                // Do not wipe the live text on a recurring state refresh.
                val showPlaceholder = controller.partialText?.text.isNullOrBlank() ||
                        controller.partialText?.text == "Говорите…" || controller.partialText?.text == "Структурирую…" || controller.partialText?.text == "расшифровка…"
                // Only placeholder strings are replaced: if "Структурирую…" is left over from
                // TRANSCRIBING, it goes back to "Говорите…", but a live transcript such as "hello"
                // stays as it is.
                if (showPlaceholder) {
                    controller.partialText?.text = "Говорите…"
                    controller.partialText?.setTextColor(0xFF8A90A2.toInt())
                }
                controller.waveContainer?.visibility = View.VISIBLE
                controller.timerLabel?.visibility = View.VISIBLE
                // Wave and timer loops run while recording.
                controller.startWaveAndTimerLoops()
            }
            OverlayController.State.TRANSCRIBING -> {
                controller.statusDotView?.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(0xFF4CAF50.toInt())
                }
                controller.recBtnView?.text = "…"
                controller.recBtnView?.setTextColor(0xFFF5F6F8.toInt())
                controller.recBtnView?.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(0xFF1C2030.toInt())
                }
                // This overwrites any live text, and a later RECORDING call restores the
                // placeholder because this string is on its placeholder list.
                controller.partialText?.text = "Структурирую…"
                controller.partialText?.setTextColor(0xFF8A90A2.toInt())
                controller.waveContainer?.visibility = View.GONE
                controller.timerLabel?.visibility = View.GONE
                controller.stopWaveAndTimerLoops()
            }
            else -> {
                // This branch leaves partialText untouched, so the last text shown stays visible
                // after recording ends.
                controller.statusDotView?.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(0xFF8A90A2.toInt())
                }
                controller.recBtnView?.text = "●"
                controller.recBtnView?.setTextColor(Color.WHITE)
                controller.recBtnView?.background = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(0xFFF33943.toInt(), 0xFFD71826.toInt(), 0xFF9F0E1B.toInt())
                ).apply { shape = GradientDrawable.OVAL }
                controller.waveContainer?.visibility = View.GONE
                controller.timerLabel?.visibility = View.GONE
                controller.stopWaveAndTimerLoops()
            }
        }
}
