package app.friends

import android.app.Activity
import app.chat.message.DbManager
import app.sync.LoginController
import kr.co.solrerio.android.solrerio.StartSupport
import kr.co.solrerio.android.solrerio.StartSupport.waitFor

/** Shared set-up of the friends / chat / shop tests: a fresh session and database, login, activation. */
object FriendsKit {
    val server get() = StartSupport.server

    /** Starts the stand-in and drops the session and database singletons of an earlier test. */
    fun reset() {
        StartSupport.reset()
        DbManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Logs in through LoginFlow and activates friends through LoginController, as the init settings screen does. */
    fun loginAndActivate(activity: Activity, id: String, password: String) {
        StartSupport.login(activity, id, password)
        var ok: Boolean? = null
        check(LoginController(activity) { ok = it }.start())
        waitFor("friends activation") { ok != null }
        check(ok == true) { "activation failed" }
    }
}
