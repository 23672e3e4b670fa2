/*
 * Release build configuration handed to BaseApplication by createDevConfig; onReleaseBuild zeros
 * its fields, while onDebugBuild leaves the declared defaults.
 */
package kr.co.solrerio.android.solrerio

import app.core.BaseApplication
import app.core.BuildConfig

object ReleaseConfig :
    BuildConfig(MyApplication.instance, "release", "OKONUDR") {

    public override fun onReleaseBuild(application: BaseApplication) {
        // A release build resets every field to false, zero or an empty string.
        ready = false
        testMode = false
        buildVersion = 0
        minVersion = 0
        countryCode = ""
    }

    public override fun onDebugBuild(application: BaseApplication) {
    }

    /**
     * Read-only view of the private testMode.
     */
    val isTestMode: Boolean
        get() = testMode

    var ready = false
        private set
    var countryCode: String = ""
        private set
    var buildVersion: Int = 0
        private set
    var minVersion: Int = 0
        private set
    private var testMode: Boolean = false
}
