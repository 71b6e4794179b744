/*
 * Forwards a partial transcript to controller.applyPartialSmooth with no other processing.
 */
package app.quanovik

suspend fun sendPartialSmooth(controller: OverlayController, partial: String) { controller.applyPartialSmooth(partial) }
