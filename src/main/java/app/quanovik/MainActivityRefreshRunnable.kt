/*
 * Bundles eleven views and two MainActivity references into a Runnable, so
 * MainActivity.refreshViews can be posted or scheduled with all its arguments fixed at
 * construction.
 */
package app.quanovik

import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class MainActivityRefreshRunnable(
    private val activity: MainActivity,
    private val owner: MainActivity,
    private val counter: TextView,
    private val errorRow: TextView,
    private val statusText: TextView,
    private val holder: FrameLayout,
    private val anchor: View,
    private val panel: LinearLayout,
    private val checkBox: CheckBox,
    private val label: TextView,
    private val container: LinearLayout
) : Runnable {

    override fun run() {
        // Forwards every captured value unchanged and in constructor order each time it runs.
        MainActivity.refreshViews(activity, owner, counter, errorRow, statusText, holder, anchor, panel, checkBox, label, container)
    }
}
