/*
 * Application base that records the app's version and country at startup, logs every activity
 * lifecycle event, and forces a restart when the locale in effect differs from the one captured at
 * the first launcher activity. onCreate builds the dev config, whose ADLT tag every log call uses,
 * and then registers the lifecycle callbacks. onConfigurationChanged flags locale changes, and
 * checkAndRestart, reached from the pre-create and pre-config-change hooks, acts on that flag. The
 * most recently resumed activity is held weakly in activityRef, and helper methods create a
 * notification channel, stop this process's services, relaunch through a chosen activity and
 * broadcast a launcher badge count.
 */
package app.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.core.content.pm.PackageInfoCompat
import app.base2.BaseActivity
import app.base2.UiStyleActivity
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.reflect.KClass
import kotlin.system.exitProcess

@SuppressLint("NewApi")
@Suppress("MemberVisibilityCanBePrivate", "DEPRECATION")
abstract class BaseApplication : Application() {
    /**
     * restartApp puts the ordinal, not the name, into the restart intent, so reordering these
     * constants changes the value receivers read: EXIT is 0, INSTALL 1, RESTART 2.
     */
    enum class RestartType { EXIT, INSTALL, RESTART }
    /**
     * Null before any activity resumes, after updateActivityRef detaches it, or once the activity
     * has been garbage collected.
     */
    val currentActivity: Activity? get() = activityRef?.get()
    var versionCode: Long = 0L
    lateinit var verName: String
        private set
    lateinit var countryCode: String
        private set
    /**
     * Stores the code uppercased, so "kr" becomes "KR" and isKorea then holds.
     */
    fun updateCountryCode(code: String) { countryCode = code.uppercase() }
    val isKorea: Boolean get() = countryCode.equals("KR")

    companion object {
        // Assigned at the start of onCreate; because it is lateinit, reading it earlier throws.
        lateinit var instance: BaseApplication
        val restartAppOptKey = "restart_app_opt"
        // checkAndRestart exits the process only when the launcher intent carries exactly this
        // value; a missing extra reads as 0 and does not exit.
        private const val restartOptNone = Int.MIN_VALUE
        val exitModeKey = "IpkExitMode"
        val restartIntentKey = "IpkExitModeRestartIntent"
        // Throws Error rather than Exception, so the catch (e: Exception) blocks in this class do
        // not intercept it.
        fun throwError(stopReason: String) { throw Error(stopReason) }
    }

    var activityRef: WeakReference<Activity>? = null
    /**
     * Built in onCreate before the lifecycle callbacks are registered, because every callback
     * reads its ADLT tag.
     */
    private lateinit var _devConfig: BuildConfig
    abstract fun createDevConfig(): BuildConfig
    /**
     * Locale captured when the first launcher activity is created as task root; null means none
     * has been recorded in this process yet.
     */
    private var _afrLocale: Locale? = null
    private var restartEnabled = true
    /**
     * Set by onConfigurationChanged and read by checkAndRestart.
     */
    private var localeChanged = false

    private val lifecycleCallbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            SyLog.debugWithTag(_devConfig.ADLT, "${activity.javaClass.simpleName}:onActivityCreated")
        }

        override fun onActivityDestroyed(activity: Activity) {
            SyLog.debugWithTag(_devConfig.ADLT, "${activity.javaClass.simpleName}:onActivityDestroyed")
        }

        override fun onActivityPaused(activity: Activity) {
            SyLog.debugWithTag(_devConfig.ADLT, "${activity.javaClass.simpleName}:onActivityPaused")
        }

        @RequiresApi(Build.VERSION_CODES.Q)
        override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
            SyLog.debugWithTag(_devConfig.ADLT, "${activity.javaClass.simpleName}:onActivityPostCreated")
        }

        @RequiresApi(Build.VERSION_CODES.Q)
        override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
            SyLog.debugWithTag(_devConfig.ADLT, "${activity.javaClass.simpleName}:onActivityPreCreated")
            // The framework calls this hook only on API 29 and later, so on older versions the
            // locale check runs only when handlePreCreated is called directly.
            handlePreCreated(activity, savedInstanceState)
        }

        override fun onActivityResumed(activity: Activity) {
            SyLog.debugWithTag(_devConfig.ADLT, "${activity.javaClass.simpleName}:onActivityResumed")
            // Each resume replaces the reference, so currentActivity follows the most recently
            // resumed activity.
            activityRef = WeakReference(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            SyLog.debugWithTag(_devConfig.ADLT, "${activity.javaClass.simpleName}:onActivitySaveInstanceState")
        }

        override fun onActivityStarted(activity: Activity) {
            SyLog.debugWithTag(_devConfig.ADLT, "${activity.javaClass.simpleName}:onActivityStarted")
        }

        override fun onActivityStopped(activity: Activity) {
            SyLog.debugWithTag(_devConfig.ADLT, "${activity.javaClass.simpleName}:onActivityStopped")
        }
    }

    /**
     * Decides whether to exit or restart before an activity is built. A launcher started with
     * restartAppOptKey equal to restartOptNone finishes its task and exits. If no locale is
     * recorded yet, a launcher at task root records it, while any other activity means the process
     * began elsewhere and triggers a restart. Once a locale is recorded, a restart follows a
     * locale change: with en_US recorded and ko_KR current, needRestart becomes true.
     */
    private fun checkAndRestart(activity: Activity) {
        val intent = activity.intent
        val isLauncher = UiStyleActivity.isLauncherActivity(activity)
        if(isLauncher) {
            val restartAppOpt = intent.getIntExtra(restartAppOptKey, 0)
            SyLog.debugWithTag(_devConfig.ADLT, "[AFR] launcher activity : restartAppOpt($restartAppOpt)")
            if(restartAppOpt == restartOptNone){
                SyLog.debugWithTag(_devConfig.ADLT, "[AFR] app exit")
                // finishAffinity closes the activities of this task before exitProcess ends the
                // process; exitProcess does not return.
                activity.finishAffinity()
                exitProcess(0)
            }
        }

        var needRestart = false
        if (_afrLocale == null) {
            if(isLauncher && activity.isTaskRoot){
                _afrLocale = Locale.getDefault()
                SyLog.debugWithTag(_devConfig.ADLT, "[AFR] app activity init locale : country(${_afrLocale!!.country}), language(${_afrLocale!!.language})")
            }else {
                SyLog.debugWithTag(_devConfig.ADLT, "[AFR] app restart : app force exit in background by OS")
                needRestart = true
            }
        }else if (restartEnabled) {
            val locale = Locale.getDefault()
            // Either source suffices: the flag left by onConfigurationChanged or a direct
            // comparison with the recorded locale.
            needRestart = localeChanged || _afrLocale != locale
            if(needRestart) SyLog.debugWithTag(_devConfig.ADLT, "[AFR] app restart : app locale changed(${_afrLocale!!.country}/${_afrLocale!!.language} => ${locale.country}/${locale.language})")
        }

        if(needRestart) UiStyleActivity.restartApp(activity)
    }

    /**
     * Does nothing when the DeviceFeatures check fails; the channel gets default importance, no
     * lights, vibration on, no sound and private lock-screen visibility.
     */
    fun createNotificationChannel2(chId: String, chName: String) {
        if(DeviceFeatures.instance.isAndroid8OrLaterAlt()) {
            val channel = NotificationChannel(chId, chName, NotificationManager.IMPORTANCE_DEFAULT)
            channel.enableLights(false)
            channel.enableVibration(true)
            channel.setSound(null, null)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Stops services running in this process, then starts activityClass (BaseActivity when null)
     * in a fresh task that is cleared and kept out of recents. The extras carry the type's ordinal
     * under exitModeKey, defaulting to EXIT (0), and the optional intent under restartIntentKey. A
     * failure to start is printed, not thrown.
     */
    fun restartApp(type: RestartType?, activityClass: KClass<*>?, intent: Intent?) {
        stopRunningServices()
        val t = type ?: RestartType.EXIT
        val kc = activityClass ?: BaseActivity::class
        val cn = Intent(applicationContext, kc.java)
        cn.putExtra(exitModeKey, t.ordinal)
        intent?.let { restartIntent ->
            cn.putExtra(restartIntentKey, restartIntent)
        }
        cn.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        try { applicationContext.startActivity(cn) } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Queries main/launcher activities and keeps the last one whose package matches this app,
     * ignoring case; returns an empty string when none matches.
     */
    fun getLauncherClassName(): String {
        val pm = applicationContext.packageManager
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val resolveInfoList = pm.queryIntentActivities(intent, 0)
        var last: String = ""
        for (info in resolveInfoList) {
            if(info.activityInfo.applicationInfo.packageName.equals(applicationContext.packageName, true))
                last = info.activityInfo.name ?: ""
        }
        return last
    }

    fun handlePreConfigChanged(activity: Activity, newConfig: Configuration) {
        SyLog.debugWithTag(_devConfig.ADLT, "onActivityPreConfigurationChanged:${activity.javaClass.simpleName}")
        checkAndRestart(activity)
    }

    fun handlePreCreated(activity: Activity, savedInstanceState: Bundle?) {
        SyLog.debugWithTag(_devConfig.ADLT, "onActivityPreCreated:${activity.javaClass.simpleName}")
        checkAndRestart(activity)
    }

    /**
     * Updates the flag only once a locale is recorded; the restart itself waits for
     * checkAndRestart on the next pre-create or pre-config-change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if(restartEnabled) {
            if (_afrLocale == null) return
            val locale = Locale.getDefault()
            localeChanged = (locale != _afrLocale)
            if(localeChanged) SyLog.debugWithTag(_devConfig.ADLT, "[AFR] app locale changed : ${_afrLocale!!.country}/${_afrLocale!!.language} => ${locale.country}/${locale.language}")
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Created before the callbacks are registered below because they log with its tag; the
        // BuildConfig constructor throws an Error on a mismatched build type, which stops startup
        // here.
        _devConfig = createDevConfig()
        try {
            val pi = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
            versionCode = PackageInfoCompat.getLongVersionCode(pi)
            verName = pi.versionName
        } catch (e: Exception) {
            versionCode = 0L
            verName = ""
            e.printStackTrace()
        }
        // Taken from the default locale without uppercasing, unlike updateCountryCode.
        countryCode = Locale.getDefault().country
        AppStateMonitor.configure(this, true)
        registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    override fun onTerminate() { super.onTerminate() }

    /**
     * Skips the broadcast when no launcher activity is found; otherwise it sends the count with
     * this package and the launcher class as extras.
     */
    fun setBadgeCount(count: Int) {
        val launcherClassName = getLauncherClassName()
        if (launcherClassName.isBlank()) { SyLog.debug("launcherClassName empty"); return; }
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", applicationContext.packageName)
        intent.putExtra("badge_count_class_name", launcherClassName)
        applicationContext.sendBroadcast(intent)
    }

    /**
     * Attaching fills activityRef only when it is empty, so it never replaces an existing
     * reference; detaching clears it only while it still points at the given activity.
     */
    fun updateActivityRef(attach: Boolean, activity: Activity) {
        if(attach) {
            if (activityRef == null) activityRef = WeakReference(activity)
        }else {
            activityRef?.let {
                if (it.get() == activity) activityRef = null
            }
        }
    }

    /**
     * Stops each listed running service whose pid matches this process; a SecurityException on one
     * service is printed and the loop continues, and any other failure is printed and ends the
     * method.
     */
    fun stopRunningServices() {
        try {
            val am = applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager? ?: return
            val pid = android.os.Process.myPid()
            val list = am.getRunningServices(Int.MAX_VALUE)//get Running background service
            for (service in list) {
                if (service.pid == pid) { //Killing only service created from our application
                    try {
                        val mIntent = Intent()
                        mIntent.component = service.service
                        applicationContext.stopService(mIntent)
                    } catch (e2: SecurityException) {
                        e2.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
