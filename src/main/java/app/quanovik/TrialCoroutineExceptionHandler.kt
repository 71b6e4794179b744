/*
 * Acts as both the context key and the handler, so adding an instance to a coroutine context
 * installs it. Exceptions are only logged at error level, not rethrown.
 */
package app.quanovik

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs failures of the trial recording coroutine. */
class TrialCoroutineExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("MainActivity", "trial coroutine failed", exception)
    }
}
