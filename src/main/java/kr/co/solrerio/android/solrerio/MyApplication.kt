/*
 * Application class whose onCreate runs one-time startup in order: it applies AppConfig's build
 * check, rebases the version code and prepares preferences. It then starts Firebase and the Kakao
 * SDK, sets up file paths and session singletons, and clears web data and a downloaded APK. The
 * companion reaches the context and the instance through BaseApplication.instance. The badge
 * helpers keep the stored temp count and the launcher badge equal.
 */
package kr.co.solrerio.android.solrerio

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import app.common.AppPrefs
import app.common.FileStore
import app.common.PrefsHelper
import app.common2.EtcOptions
import app.core.BaseApplication
import app.core.BuildConfig
import app.core.SyLog
import auth.UserSession
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.kakao.sdk.common.KakaoSdk
import java.io.File
import kr.co.solrerio.android.solrerio.ui.IntroActivity
import kr.co.solrerio.android.solrerio.web.WebManager

class MyApplication : BaseApplication() {
    private var apkVerCode: Long = 0

    /**
     * ReleaseConfig is returned whatever the build mode.
     */
    public override fun createDevConfig(): BuildConfig {
        return ReleaseConfig
    }

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        val appConfig = AppConfig
        appConfig.verifyBuildConfig()
        var verCode = versionCode
        // apkVerCode keeps the raw value, so for example 31002345 becomes versionCode 45, while
        // 31002300 or less stays unchanged because the test is strictly greater.
        apkVerCode = verCode
        // the reported version code is stored without the base offset
        if (verCode > VER_CODE_BASE) verCode = verCode - VER_CODE_BASE
        versionCode = verCode
        SyLog.error("verCode(" + versionCode + "), " + "apkVerCode(" + apkVerCode + "), " + "verCodeBase(" + VER_CODE_BASE + ")")
        val appCxt = applicationContext
        val prefs = AppPrefs
        // The !! throws if applicationContext is null; migration runs before the device id is
        // ensured and the prefs are initialized.
        prefs.migratePrefs(appCxt!!)
        prefs.ensureDeviceId(appCxt)
        prefs.init(appCxt)

        val isRelease = appConfig.isRelease()
        FirebaseApp.initializeApp(this)
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        // Analytics and crash collection are turned on only in release mode.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(isRelease)
        FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = isRelease

        KakaoSdk.init(this, getString(R.string.kakao_app_key))

        FileStore.initPaths(appCxt)
        UserSession.getInstance()
        EtcOptions.getInstance()
        val intro = IntroActivity.state
        intro?.resetAll()

        WebManager.clearWebData()
        // AppConfig.startPage is always "homepage", so the stored APK file is deleted on every
        // launch; a missing file only makes delete return false.
        if ("homepage".equals(appConfig.startPage, ignoreCase = true)) {
            val apkFilePath = FileStore.getApkFilePath(applicationContext)
            val apkFile = File(apkFilePath)
            apkFile.delete()
        }

        createNotificationChannel2("DefaultNotiCh1", "Default Notification")
        // FriendsAutoSynch is forced to false on each launch, and apply writes it asynchronously.
        val pref = getSharedPreferences("PrefEtcOption", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean("FriendsAutoSynch", false)
        editor.apply()
    }

    fun clearBadgeCount() {
        PrefsHelper.setTempBadgeCount(0)
        setBadgeCount(0)
    }

    fun incrementBadgeCount() {
        // Reads the stored temp count, adds one, then stores and shows it, so a stored 2 leads to
        // a badge of 3.
        val nCount = PrefsHelper.getTempBadgeCount() + 1
        PrefsHelper.setTempBadgeCount(nCount)
        setBadgeCount(nCount)
    }

    companion object {
        private const val VER_CODE_BASE = 31002300L

        fun getAppContext(): Context {
            return BaseApplication.instance.applicationContext
        }

        val instance: MyApplication
            get() = BaseApplication.instance as MyApplication
    }
}
