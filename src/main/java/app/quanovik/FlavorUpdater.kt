package app.quanovik

import android.app.Activity

/**
 * FlavorUpdater — единая точка проверки обновлений; делегирует в [QuanovikUpdater].
 */
class FlavorUpdater {
    companion object {
        /**
         * Callers go through this entry point and never call QuanovikUpdater directly.
         */
        fun checkForUpdate(activity: Activity) {
            QuanovikUpdater.checkInBackground(activity)
        }
    }
}
