/*
 * Captures the same four card views and passes each invocation's items straight to
 * MainActivity.dictionaryCardRender, just as DictionaryCardRenderCallback does.
 */
package app.quanovik

import android.widget.LinearLayout
import android.widget.TextView

/** Re-renders the dictionary card with the given words. */
internal class DictionaryCardSubmitCallback(
    private val counter: TextView,
    private val listHolder: LinearLayout,
    private val activity: MainActivity,
    private val errorRow: TextView,
) : (List<String>) -> Unit {
    override fun invoke(items: List<String>) {
        MainActivity.dictionaryCardRender(counter, listHolder, activity, errorRow, items)
    }
}
