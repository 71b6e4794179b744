/*
 * On start-up, calls CrashReporter.install and onAppCreate, then QuanovikHttp.init, then
 * CrashReporter.shipPending and startLaunchWatchdog, in that order.
 */
package app.quanovik

import android.app.Application
import android.content.Context

class QuanovikApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        CrashReporter.onAppCreate(this)
        QuanovikHttp.init(this)
        CrashReporter.shipPending(this)
        CrashReporter.startLaunchWatchdog(this)
    }
}
