/*
 * Passes the combined text to the controller's applyPartialSmooth unchanged.
 */
package app.quanovik

suspend fun sendCombinedSmooth(controller: OverlayController, combined: String) { controller.applyPartialSmooth(combined) }
