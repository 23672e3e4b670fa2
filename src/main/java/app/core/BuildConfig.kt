/*
 * Checks at construction that the app's debuggable flag agrees with buildType, then runs the
 * matching release or debug hook.
 */
package app.core

import android.content.pm.ApplicationInfo
import android.util.Log

abstract class BuildConfig(application: BaseApplication, buildType: String, val ADLT: String) {
    abstract fun onDebugBuild(application: BaseApplication)
    abstract fun onReleaseBuild(application: BaseApplication)

    private val isDebug: Boolean
    private val isRelease: Boolean

    /**
     * Debuggable with "debug" runs onDebugBuild, and not debuggable with "release" runs
     * onReleaseBuild; any other pairing, such as debuggable with "release", throws an Error.
     */
    init {
        val di = (application.applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        isDebug = di && buildType == "debug"
        isRelease = !di && buildType == "release"

        if(isRelease) {
            Log.i(ADLT, "release")
            onReleaseBuild(application)
        }else if(isDebug) {
            Log.d(ADLT, "debuggable $di")
            onDebugBuild(application)
        }else {
            BaseApplication.throwError("Invalid BuildType : flag($di), buildType($buildType)")
        }
    }
}
