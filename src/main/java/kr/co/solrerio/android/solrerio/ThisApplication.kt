/*
 * Application subclass that configures the whole process once in onCreate, in order: lifecycle
 * tracking, forced light mode, saved locale, a one-time ad device id, ABI and app version derived
 * from the build version code, Firebase, Kakao and the other SDKs, an optional cache wipe, the
 * notification channel and a reset sync flag. A lifecycle callback keeps a weak reference to the
 * last resumed activity for getCurrentActivity. The badge helpers keep the stored count in
 * BadgeCounter and broadcast it together with the launcher activity found through PackageManager.
 */
package kr.co.solrerio.android.solrerio

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle

import androidx.appcompat.app.AppCompatDelegate

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.kakao.sdk.common.KakaoSdk

import java.io.File
import java.lang.ref.WeakReference

import kr.co.solrerio.android.solrerio.ui.IntroActivity
import kr.co.solrerio.android.solrerio.web.WebBridge

import l0.AdIdProvider

import m0.AppEnvironment
import m0.AppLogger
import m0.BaseApplication
import m0.VersionChecker

import q.BadgeCounter
import q.CachePathProvider
import q.SdkInitializer

import r.SupportInitializer

class ThisApplication : BaseApplication() {
    /**
     * Stays -1 until onCreate derives it from the version code.
     */
    private var appVersionCode: Int = -1

    /**
     * Weak so a finished activity can still be collected; it is assigned only on resume and never
     * cleared, so it may point at a paused activity or return null once collected.
     */
    private var currentActivity: WeakReference<Activity>? = null

    companion object {
        val context: Context
            get() = AppEnvironment.getAppContext()

        val instance: ThisApplication
            get() = (AppEnvironment.getApplication() as ThisApplication)
    }

    /**
     * Stores the id only when no non-blank one is saved yet, so it is written once and then
     * reused; longer ids are cut to 64 characters, e.g. 80 characters keep the first 64.
     */
    private fun saveAdDeviceId() {
        val pref = getSharedPreferences("PrefAppData", 0)
        val address = pref.getString("PkAdDeviceId", "")
        if (!address.isNullOrBlank()) return
        var this_ad_id: String = AdIdProvider.getAdDeviceId(true)
        if (this_ad_id.length > 64) this_ad_id = this_ad_id.substring(0, 64)
        val edt = pref.edit()
        edt.putString("PkAdDeviceId", this_ad_id)
        edt.apply()
    }

    private fun registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(object :
            ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                (this@ThisApplication).currentActivity = WeakReference(activity)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        })
    }

    @SuppressLint("NewApi")
    private fun createNotificationChannel2() {
        // On versions without channels nothing is created; the channel vibrates but has no sound,
        // and its lock-screen content is private.
        if(VersionChecker.supportsNotificationChannel()){
            val mChannel  = NotificationChannel("DefaultNotiCh1", //즉 일반 PUSH 이다
                                    "Default Notification", NotificationManager.IMPORTANCE_DEFAULT)
            mChannel.enableLights(false); //불빛
            mChannel.enableVibration(true); //진동
            mChannel.setSound(null , null)
            mChannel.lockscreenVisibility= Notification.VISIBILITY_PRIVATE

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Queries every MAIN/LAUNCHER activity on the device and returns the first one whose package
     * matches ours ignoring case, or null when none does.
     */
    val launcherClassName : String?
        get(){
            var className: String? = null
            val pm: PackageManager = applicationContext.packageManager
            val intent = Intent("android.intent.action.MAIN")
            intent.addCategory("android.intent.category.LAUNCHER")
            val resolveInfoList = pm.queryIntentActivities(intent, 0)
            for (info in resolveInfoList) if (info.activityInfo.applicationInfo.packageName.equals(applicationContext.packageName, ignoreCase = true)) {
                className = info.activityInfo.name
                break
            }
            return className
        }

    val isKoreaLocale : Boolean
        get() {
            return AppEnvironment.getCountryCode().equals("KR", ignoreCase = true)
        }

    val getAppVersionCode: Int
        get() {
            return appVersionCode
        }

    /**
     * Resets the stored count first, then broadcasts zero.
     */
    fun clearBadge(){
        BadgeCounter.setBadgeCount(0)
        updateBadgeCount( 0)
    }

    /**
     * Only the broadcast is skipped when no launcher class is found; the count stored in
     * BadgeCounter is not touched here.
     */
    fun updateBadgeCount(count : Int ) {
        val className = launcherClassName
        if(className == null) {
            AppLogger.warn("launcherClassName empty")
            return
        }

        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", applicationContext.packageName)
        intent.putExtra("badge_count_class_name", className)
        applicationContext.sendBroadcast(intent)
    }

    val getCurrentActivity : Activity?
        get() {
            return if (currentActivity == null) null else currentActivity!!.get()
        }

    /**
     * Reads the stored count, stores count plus one and broadcasts that value, e.g. 4 becomes 5.
     */
    fun incrementBadge() {
        var count : Int = BadgeCounter.getBadgeCount()
        count = count + 1
        BadgeCounter.setBadgeCount(count)
        updateBadgeCount(count)
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityCallbacks()
        // Keeps light mode whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        AppPreferences.initialize()
        // A saved locale replaces the resource configuration, using a new Configuration that has
        // only the locale set.
        AppPreferences.getLocale()?.let {
            val config = Configuration()
            config.locale = it
            resources.updateConfiguration(config, null)
        }

        // 이용자 광고 ID 저장
        saveAdDeviceId()

        var apk_ver_code : Long = AppEnvironment.getVersionCode()

        AppLogger.info("apk ver code: "+apk_ver_code);

        // 버전 코드의 백의 자리는 ABI 코드
        val archs = arrayOf("universal", "armeabi", "armeabi-v7a", "arm64-v8a", "unknown:4", "noabi", "mips", "mips64", "x86", "x86_64")
        // Takes the hundreds digit as an index into archs, e.g. 12345 % 1000 = 345, and 345 / 100
        // = 3, which selects arm64-v8a; a negative code gives a negative index and only logs it as
        // unknown.
        val code : Int = ((apk_ver_code % 1000L)/100L).toInt()

        if(code < 0 || code >= archs.size) AppLogger.info("unknown abicode : $code")
        else AppLogger.info("abi : ${archs[code]}(${code})") ;

        // Keeps the last two digits when the code exceeds 100, e.g. 12345 becomes 45; 100 or less
        // is kept whole, so 100 stays 100 but 200 becomes 0.
        appVersionCode = ( if(apk_ver_code > 100) apk_ver_code % 100 else apk_ver_code ).toInt()

        AppLogger.info("app ver code: "+appVersionCode)

        // This one preference switches both Analytics and Crashlytics collection.
        val isAnalyticsEnabled : Boolean = AppPreferences.isAnalyticsEnabled()

        // Runs before the Firebase getInstance calls below, which need an initialized app.
        FirebaseApp.initializeApp(this)

        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        // Analytics 지원을 비활성화(종료)하거나 활성화(사용)한다.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(isAnalyticsEnabled);
        // 앱의 Crashlytics 비활성화(false)/활성화(true)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isAnalyticsEnabled)

        // Kakao SDK
        val kakaoAppKey: String = getString(R.string.kakao_app_key)
        KakaoSdk.init(this, kakaoAppKey)

        SupportInitializer.initialize()
        SdkInitializer.initialize()

        // Only an IntroActivity listener that is already registered is told that the app was
        // created.
        IntroActivity.getListener()?.let {
            it.onAppCreate()
        }
        WebBridge.initialize()

        // cache dir clear 조건부 수행.
        if(AppPreferences.getCacheClearMode().equals("homepage", ignoreCase = true)) {
            File(CachePathProvider.getCachePath(applicationContext)).deleteRecursively()
        }

        createNotificationChannel2()

        // Every process start turns friend auto-sync off again, whatever was saved before.
        val pref = getSharedPreferences("PrefEtcOption", MODE_PRIVATE)
        val editor: SharedPreferences.Editor = pref.edit()
        editor.putBoolean("FriendsAutoSynch", false) // 시작 시 동기화 상태 OFF
        editor.apply()
    }
}
