package app.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.chat.message.DbManager
import app.common.FileStore
import auth.UserSession
import java.net.HttpURLConnection
import java.net.URL
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport
import kr.co.solrerio.android.solrerio.chat.ChatRoomActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.gun0912.tedpermission.TedPermissionActivity
import com.google.firebase.messaging.FirebaseMessagingService
import kr.co.solrerio.android.solrerio.push.FcmService
import org.robolectric.Shadows.shadowOf
import standin.StandIn

/** Shared set-up of the main screen / push / web tests: the server stand-in, a fresh or logged-in session. */
object MainScreenKit {
    val server: StandIn get() = StartSupport.server

    /**
     * Starts the server and drops the session, db, main screen and open chat room singletons, as a new process has none.
     * The app counts as started from its launcher (else the first screen restarts the process).
     */
    fun reset() {
        StartSupport.newProcess()
        DbManager.closeInstance()
        ChatRoomActivity::class.java.getDeclaredField("activeRoomId").apply { isAccessible = true }.setInt(null, -1)
    }

    /** A fresh session logged in at the stand-in, with the user's database and paths. */
    fun login(id: String = "golfer1", password: String = "pass1234"): Long {
        reset()
        val mbNo = tokens(id, password)
        // as LoginFlow does after the token login
        FileStore.setLoginUser(id)
        DbManager.getInstance().checkDb()
        FileStore.setupUserPaths(id)
        return mbNo
    }

    /** Logs in at the stand-in as the app's login does and stores the tokens in UserSession. */
    fun tokens(id: String, password: String): Long {
        val ctx = RuntimeEnvironment.getApplication()
        val a = post(ctx.getString(R.string.url_svc__v2__login_new), StartSupport.loginForm(id, password))
        val b = post(ctx.getString(R.string.url_svc__v2__token_login_v3), "login_token=" + a.getString("login_token"))
        UserSession.getInstance().apply {
            setLoginInfo(id, a.getLong("mb_no"), a.getString("login_token"), a.getLong("token_expire_time") * 1000)
            setAccessToken(b.getString("access_token"))
        }
        return a.getLong("mb_no")
    }

    fun post(path: String, body: String): JSONObject = JSONObject(send(path, body))

    /** Plays another client's request at the stand-in and returns the reply text. */
    fun send(path: String, body: String): String {
        val c = URL(server.httpBase() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    /** Idles the main looper until cond holds (background tasks post their results to it). */
    fun waitFor(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Delivers a message to the app's messaging service as Firebase does (notifications allowed by the user). */
    fun deliver(data: String): FcmService {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildService(FcmService::class.java, Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
            .putExtra("from", "standin").putExtra("data", data)).create().startCommand(0, 1).get()
    }

    /** The next screen [a] started, after playing the permission screen (permissions already granted by the test). */
    fun nextStarted(a: Activity): Intent? {
        var next = shadowOf(a).nextStartedActivity
        while (next?.component?.className == TedPermissionActivity::class.java.name) {
            Robolectric.buildActivity(TedPermissionActivity::class.java, next).setup()
            idle()
            next = shadowOf(a).nextStartedActivity
        }
        return next
    }
}
