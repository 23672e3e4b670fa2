/*
 * Reads an integer exit mode from the launching intent, turns it into a
 * BaseApplication.RestartType and acts on it. INSTALL calls the subclass's onInstallRequest and
 * only finishes the task. RESTART schedules a relaunch through AlarmManager, when the platform
 * version allows it. RESTART and EXIT, and any out-of-range value, then finish the task and kill
 * the process. Subclasses must supply onInstallRequest and may override finishTask to change how
 * the task is closed.
 */
package app.base2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import app.core.BaseApplication
import app.core.DeviceFeatures
import app.core.SyLog

import app.util.GeometryHelper

abstract class RestartActivity : AppCompatActivity() {

    protected abstract fun onInstallRequest()

    protected open fun finishTask() {
        finishAffinity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ext:Int = intent.getIntExtra(BaseApplication.exitModeKey,
                                          BaseApplication.RestartType.EXIT.ordinal)
        // The extra is treated as an ordinal. A negative or too-large value, such as -1, maps to
        // EXIT instead of throwing an index exception.
        val `type`: BaseApplication.RestartType = if (ext >= 0 && ext < BaseApplication.RestartType.values().size) {
            BaseApplication.RestartType.values()[ext]
        } else {
            BaseApplication.RestartType.EXIT
        }

        // INSTALL returns early, so this path does not reach System.exit and the process stays
        // alive.
        if (`type` == BaseApplication.RestartType.INSTALL) {
            onInstallRequest()
            finishTask()
            return
        }
        else if (`type` == BaseApplication.RestartType.RESTART) {
            // On Android 10 and later no relaunch is scheduled; only a warning is logged, and
            // control falls through to the exit below.
            if(DeviceFeatures.instance.isAndroid10OrLater()) {
                SyLog.warn("cannot restart app (android Q or later)")
            } else {
                // A restart intent passed by the caller wins; otherwise the package's launch
                // intent is used. A failure there leaves intent null.
                var intent: Intent? = getIntent().getParcelableExtra(BaseApplication.restartIntentKey)
                if (intent == null) { // use default intent
                    val pm: PackageManager = packageManager
                    try {
                        intent = pm.getLaunchIntentForPackage(packageName)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (intent != null) {
                    // clear back stack and start this activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    // FLAG_CANCEL_CURRENT cancels any matching pending intent already registered,
                    // so each restart replaces the previous one.
                    val restartAppIntent = PendingIntent.getActivity(this, 20190403, intent, GeometryHelper.withFlags(PendingIntent.FLAG_CANCEL_CURRENT))
                    val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // The alarm is registered with the system before the process exits below. It
                    // fires 100 ms later on the wall clock and starts the task again.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartAppIntent) // 0.1 sec delay
                }
                else {
                    SyLog.info("restart intent is null")
                }
            }
        }

        finishTask()
        System.runFinalization()
        System.exit(0)
    }
}
