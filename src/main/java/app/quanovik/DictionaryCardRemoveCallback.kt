/*
 * Callback the remove button hands to dictionaryCall: showOutcome invokes it only on success, and
 * it redraws the whole dictionary card from the server's returned term list.
 */
package app.quanovik

import android.widget.LinearLayout
import android.widget.TextView

/** Re-renders the dictionary card with the given words. */
internal class DictionaryCardRemoveCallback(
    private val counter: TextView,
    private val listHolder: LinearLayout,
    private val activity: MainActivity,
    private val errorRow: TextView,
) : (List<String>) -> Unit {
    /**
     * Each call re-renders from the full list passed in, using the same counter and holder views.
     */
    override fun invoke(items: List<String>) {
        MainActivity.dictionaryCardRender(counter, listHolder, activity, errorRow, items)
    }
}
