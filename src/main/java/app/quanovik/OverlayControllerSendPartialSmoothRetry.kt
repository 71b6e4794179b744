/*
 * Makes the same applyPartialSmooth call as sendPartialSmooth, with the partial text.
 */
package app.quanovik

suspend fun sendPartialSmoothRetry(controller: OverlayController, partial: String) { controller.applyPartialSmooth(partial) }
