/*
 * Binds the card's counter, list holder and error row once, so any caller holding only a word list
 * can redraw the card through MainActivity.dictionaryCardRender.
 */
package app.quanovik

import android.widget.LinearLayout
import android.widget.TextView

/** Re-renders the dictionary card with the given words. */
internal class DictionaryCardRenderCallback(
    private val counter: TextView,
    private val listHolder: LinearLayout,
    private val activity: MainActivity,
    private val errorRow: TextView,
) : (List<String>) -> Unit {
    override fun invoke(items: List<String>) {
        MainActivity.dictionaryCardRender(counter, listHolder, activity, errorRow, items)
    }
}
