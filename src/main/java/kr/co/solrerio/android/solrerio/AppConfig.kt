/*
 * Holds the app's build-mode flags in one singleton built on AppModeChecker and reacts to the mode
 * hooks it overrides. detectMode maps a fixed "release" string to RELEASE. onReleaseMode and
 * onBetaMode both go through resetState, and onDebuggableMode sets up Logger2 and SyLog tags when
 * logOnStart is set. Outside code reads most flags through private setters or plain getters.
 * getCipher hands out AesCipher instances from a cache guarded by a lock on the AesCipher class.
 */
package kr.co.solrerio.android.solrerio

import android.util.Log
import app.common.PrefsHelper
import app.core.AppModeChecker
import app.core.AppModeChecker.BuildMode
import app.core.Logger2
import app.core.SyLog
import app.util.AesCipher
import app.util.HttpRequest
import java.util.Locale
import kr.co.solrerio.android.solrerio.web.AppWebViewClient

object AppConfig : AppModeChecker() {
    /**
     * Puts the flags back to fixed values. loggingEnabled, initialized, firstRun and logOnStart
     * start true in their declarations but become false here, and qrEnabled and cipherCache are
     * left as they are.
     */
    fun resetState() {
        serverType = 0
        debugging = false
        debugLog = false
        useLocalDB = false
        useDummyData = false
        loggingEnabled = false
        initialized = false
        testDrive = false
        firstRun = false
        logOnStart = false
        hasLegacy = false
        netLog = false
        debugTag = ""
        autoLogin = false
        forceUpdate = false
        useFirebase = false
        debugFilter = ""
        crashLogs = true
        gameEvent = false
        callLog = false
        evaluation = false
        haveFirstLoaded = false
        debugParam = ""
        analyticsEnabled = true
        crashEnabled = true
        quickStart = false
        qrMode = "QR_CODE_MODE"
        gpsEnabled = false
        extraMenu = false
        betaMenu = false
        labMenu = false
        hiddenMenu = false
        devMenu = false
        cameraEnabled = false
    }

    val startPage: String
        get() {
            // The type is a constant, so the getter returns "homepage"; the "others" case would
            // map to "homepage" as well.
            val startPageType = "homepage"
            return if (startPageType == "others") {
                "homepage"
            } else {
                startPageType
            }
        }

    fun setCameraEnabled(enabled: Boolean) {
        this.cameraEnabled = enabled
    }

    override fun onConfigValid() {}
    fun onConfigured() {}
    override fun onReleaseMode() = resetState()
    /**
     * Runs the base check first, then wipes all stored preferences through PrefsHelper when
     * autoLogin is set.
     */
    override fun verifyBuildConfig() {
        super.verifyBuildConfig()
        if (autoLogin) {
            PrefsHelper.clearAllPrefs()
        }
    }

    override fun detectMode(): BuildMode {
        val dev: BuildMode
        // Lowercasing with Locale.US keeps the comparison independent of the device locale; since
        // the string is fixed, the result here is always RELEASE.
        val mode = "release".lowercase(Locale.US)
        if ("release" == mode) {
            dev = BuildMode.RELEASE
        } else if ("beta" == mode) {
            dev = BuildMode.BETA
        } else {
            dev = BuildMode.DEBUG
        }
        return dev
    }

    override fun onBetaMode() {
        resetState()
        // Beta starts from the reset values but marks firstRun true.
        firstRun = true
    }

    override fun onDebuggableMode() {
        // Logger2 and SyLog get the same base tag and VERBOSE levels for the web, DB and fcm tags;
        // file logging and the qr tag's extra flag follow hasLegacy.
        if (logOnStart) {
            val context = MyApplication.getAppContext()
            HttpRequest.setLogTag("OK_web")
            Logger2.init(context, logOnStart, "OK_log", Log.VERBOSE, true)
            Logger2.setTempTag("OK_temp")
            Logger2.setTagLevel("OK_web", Log.VERBOSE)
            Logger2.setTagLevel("OK_DB", Log.VERBOSE)
            Logger2.setTagLevel("OK_fcm", Log.VERBOSE)
            SyLog.init(context, logOnStart, "OK_log", Log.VERBOSE, true)
            if (hasLegacy) {
                SyLog.enableFileLogging(context)
            }
            SyLog.setTempLogLevel("OK_temp")
            SyLog.setTagLevel("OK_web", Log.VERBOSE)
            SyLog.setTagLevel("OK_DB", Log.VERBOSE)
            SyLog.setTagLevel("OK_fcm", Log.VERBOSE)
            SyLog.setTagLevel("OK_qr", Log.VERBOSE, hasLegacy)
            // Points the web view client's log tag at the same "OK_web" tag given to HttpRequest.
            AppWebViewClient.TAG = "OK_web"
        }
    }

    fun isDebugLog(): Boolean {
        return debugLog
    }

    var autoLogin = false
        private set

    fun isRelease(): Boolean {
        // Compares the mode held by the base class, not a flag of this object.
        return mode == BuildMode.RELEASE
    }

    fun getCrashLogs(): Boolean {
        return crashLogs
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun isLoggingEnabled(): Boolean {
        return loggingEnabled
    }

    var gpsEnabled = false
        private set

    fun getAnalyticsEnabled(): Boolean {
        return analyticsEnabled
    }

    fun getCrashEnabled(): Boolean {
        return crashEnabled
    }

    fun isCameraEnabled(): Boolean {
        return cameraEnabled
    }

    fun getCipher(cipherName: String?): AesCipher? {
        // Null, empty or whitespace-only names yield null without taking the lock.
        if (cipherName == null || cipherName.isBlank()) return null
        // Every caller locks the AesCipher class object, so the cache lookup and insert happen as
        // one step.
        synchronized(AesCipher::class.java) {
            var cipher: AesCipher? = cipherCache[cipherName]
            if (cipher == null) {
                // Only "Default" is built, from the IV and key string resources, and then cached,
                // so later "Default" calls return the same instance; any other uncached name
                // returns null and leaves the cache unchanged.
                if ("Default" == cipherName) {
                    val res = MyApplication.getAppContext().resources
                    cipher = AesCipher(res.getString(R.string.cipher__default_iv), res.getString(R.string.cipher__default_key))
                    cipherCache[cipherName] = cipher
                }
            }
            return cipher
        }
    }

    var serverType: Int = 0
        private set
    var debugging = false
        private set
    private var debugLog = false
    var useLocalDB = false
        private set
    var useDummyData = false
        private set
    private var loggingEnabled: Boolean = true
    private var initialized = true
    private var testDrive = false
    var firstRun = true
        private set
    private var logOnStart = true
    var hasLegacy: Boolean = false
        private set
    var netLog = false
        private set
    var debugTag = ""
        private set
    var forceUpdate = false
        private set
    private var useFirebase: Boolean = false
    private var debugFilter = ""
    private var crashLogs: Boolean = true
    var gameEvent = false
        private set
    var callLog = false
        private set
    var evaluation = false
        private set
    var haveFirstLoaded = false
        private set
    var debugParam = ""
        private set
    private var analyticsEnabled: Boolean = true
    private var crashEnabled: Boolean = true
    private var quickStart = false
    private var qrMode = "QR_CODE_MODE"
    var extraMenu = false
        private set
    var betaMenu = false
        private set
    private var labMenu = false
    private var hiddenMenu = false
    var devMenu = false
        private set
    private var cameraEnabled = false
    var qrEnabled = true
        private set
    /**
     * A plain HashMap, read and written only inside getCipher's synchronized block.
     */
    private val cipherCache = HashMap<String, AesCipher>()
}
