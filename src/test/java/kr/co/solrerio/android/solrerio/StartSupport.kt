package kr.co.solrerio.android.solrerio

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.common.AppPrefs
import app.common2.EtcOptions
import app.common2.HandlerRegistry
import app.core.BaseApplication
import auth.LoginFlow
import auth.SessionValidator
import auth.UserSession
import kr.co.solrerio.android.solrerio.ui.main.MainActivity
import com.gun0912.tedpermission.TedPermissionActivity
import com.gun0912.tedpermission.provider.TedPermissionProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ThreadPoolExecutor
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandIn

/** Shared by the start / account / settings tests: the stand-in server and a fresh session. */
object StartSupport {
    private var trusted: StandIn? = null

    /** The running stand-in (a test in another sandbox may have replaced it); started and trusted here. */
    val server: StandIn
        get() = StandIn.start().also { if (it !== trusted) { it.trust(); trusted = it } }

    /**
     * Starts the server and makes this test a fresh install: tasks left running by an earlier test
     * finish first, its preferences, session singleton and main screen are dropped. Screens opened
     * directly find the process already started from its launcher (else the app restarts).
     */
    fun reset() {
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        waitFor("the tasks of earlier tests") { pool.activeCount == 0 }
        shadowOf(MyApplication.instance).clearNextStartedActivities()
        newProcess()
        for (name in listOf("PrefAppData", "PrefEtcData", "PrefEtcOption", "PrefLoginUserData"))
            MyApplication.instance.getSharedPreferences(name, 0).edit().clear().commit()
        AppPrefs.migratePrefs(MyApplication.instance)
        AppPrefs.ensureDeviceId(MyApplication.instance)
    }

    /**
     * The app's process as its launcher left it, without what an earlier test's process held: the
     * session and main screen singletons and the screens registered for list updates.
     */
    fun newProcess() {
        server
        UserSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        MainActivity::class.java.getDeclaredField("activityRef").apply { isAccessible = true }.set(null, null)
        HandlerRegistry::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        EtcOptions::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BaseApplication::class.java.getDeclaredField("_afrLocale").apply { isAccessible = true }
            .set(MyApplication.instance, Locale.getDefault())
        // Android creates the manifest's providers at process start; Robolectric leaves it to the test
        Robolectric.setupContentProvider(TedPermissionProvider::class.java)
    }

    /** The first-run permission screen as already passed, as a start after the first has it. */
    fun permissionsDone() = MyApplication.instance.getSharedPreferences("PrefAppData", 0).edit()
        .putBoolean("AppData.CheckInitPermission", true).putBoolean("AppData.CheckOnceNotiPerm", true).commit()

    /** The message of the latest (androidx) alert dialog. */
    fun dialogText(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Plays the system's permission prompt that TedPermission opens, answering as the user would. */
    fun answerPermissions(app: Context, grant: Boolean) {
        val prompt = Robolectric.buildActivity(TedPermissionActivity::class.java, shadowOf(app as Application).nextStartedActivity).setup().get()
        val request = shadowOf(prompt).lastRequestedPermission ?: return shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).nextStartedActivity
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles the main looper until cond holds (background tasks post their results to it). */
    fun waitFor(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    fun launcherIntent(ctx: Context): Intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!

    /** Logs in at the stand-in as a client would and stores the session the app keeps between runs. */
    fun storeSession(id: String, password: String) {
        val c = URL(server.httpBase() + "/svc/v2/login_new").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(loginForm(id, password).toByteArray()) }
        val json = JSONObject(c.inputStream.bufferedReader().readText())
        UserSession.getInstance().setLoginInfo(id, json.getLong("mb_no"), json.getString("login_token"),
            json.getLong("token_expire_time") * 1000)
    }

    /** The login form as LoginTask sends it: id and password each encrypted as "<value> <millis>". */
    fun loginForm(id: String, password: String): String {
        val now = System.currentTimeMillis()
        val cipher = AppConfig.getCipher("Default")!!
        return "mb_id=${cipher.encrypt("$id $now")}&mb_password=${cipher.encrypt("$password $now")}"
    }

    /** Logs in with id and password through the app's LoginFlow (token, user data, banners, push). */
    fun login(activity: Activity, id: String, password: String) {
        var result: SessionValidator.LoginResult? = null
        LoginFlow().apply {
            setCredentials(id, password)
            listener = LoginFlow.FlowListener { _, r -> result = r }
            startLogin(activity)
        }
        waitFor("login") { result != null }
        check(result == SessionValidator.LoginResult.SUCCESS) { "login: $result" }
    }
}
