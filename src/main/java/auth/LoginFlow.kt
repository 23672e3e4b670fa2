/*
 * Runs login as a chain of asynchronous tasks that call back into this class. The chain is either
 * a LoginTask id/password login followed by token login, or token login alone when the session
 * already holds valid user data and auto-login is on. A successful token login writes the session,
 * then UserDataTask reopens the database in the background, then startPushSetup loads banners and
 * may fetch and register a push token in parallel. Every running task is kept in tasks so that
 * stop can cancel it. finishIfIdle ends the flow once tasks is empty and no banner loader is
 * pending. finish reports to the listener at most once and logs out on any non-success result.
 */
package auth

import android.app.Activity
import android.content.Context
import android.os.AsyncTask

import app.callback.TaskCallback
import app.chat.message.DbManager
import app.common2.FinishListener
import app.core.ExecutorTask
import app.core.SyLog
import app.download.PushTokenDeleteTask
import app.model.LoginUserResult
import app.progress.MyVideoUploader
import app.push.PushTask
import auth.SessionValidator.LoginResult
import banner.BannerLoader

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.messaging.FirebaseMessaging

import java.lang.ref.WeakReference

import kr.co.solrerio.android.solrerio.DeviceUtils
import kr.co.solrerio.android.solrerio.MyApplication

import app.common.FileStore

/**
 * task completed by this class
 * - login(by id, pwd and auto, deactive)
 * - load user data
 * - banner
 * - token_register
 */
class LoginFlow {
    enum class FlowState {
        READY,
        STOP,
        FINISH,
        REQ_ID_PWD_LOGIN,
        REQ_TOKEN_LOGIN,
        READY_USER_DATA,
        CHAT_N_PUSH_N_EVENT,
        DEACTIVATE_ACCOUNT
    }

    fun interface FlowListener {
        fun onFlowFinished(flow: LoginFlow?, result: LoginResult?)
    }

    private val maxAttempts = 3

    private var userId = ""
    private var password = ""
    private var hasCredentials = false

    private var loginUserId = ""
    private var loginToken = ""
    /**
     * Starts at -1 and is raised after each result, so a login that keeps failing is requested
     * four times: failures set it to 0, 1, 2 and finally 3, which reaches maxAttempts.
     */
    private var attemptCount = -1
    private var loggedIn = false
    private var userSerial: Long = 0
    private var tokenTime: Long = 0

    /**
     * Non-null while banners are still loading; finishIfIdle waits for it to become null.
     */
    private var pendingTask: BannerLoader? = null

    /**
     * Holds the result last given to the listener; stop reports it, turning SUCCESS into
     * FAIL_STOP.
     */
    private var failResult = LoginResult.FAIL_UNKNOWN

    private val tasks = ArrayList<AsyncTask<*, *, *>?>()

    var state: FlowState = FlowState.READY
    var listener: FlowListener? = null

    private var autoLoginEnabled = false

    /**
     * The access token is cleared whenever a flow is created; saved user data is copied into the
     * fields so token login can run without an id and password.
     */
    init {
        val session: UserSession = UserSession.getInstance()
        // 접속시 항상 초기화 된다
        session.setAccessToken(null)
        this.autoLoginEnabled = session.isAutoLogin()
        this.loggedIn = session.isUserDataValid()
        if (loggedIn) {
            this.loginUserId = session.getUserId()
            this.userSerial = session.getMbNo()
            this.loginToken = session.getLoginToken()
            this.tokenTime = session.getLoginTokenExpireTime()
        }
    }

    /**
     * 로그인 시작
     */
    fun startLogin(activity: Activity): Boolean {
        // Id/password login needs no saved user data and credentials set; token login needs saved
        // user data and auto-login. Any other case, including a state other than READY or saved
        // data without auto-login, posts FAIL_INVALID_STATE on the UI thread and returns false.
        var started = false

        if (state == FlowState.READY) {
            if (!this.loggedIn && hasCredentials) {
                // id/pwd 로그인
                requestIdPwdLogin()
                started = true
            } else if (this.loggedIn && autoLoginEnabled) {
                // 토큰 로그인
                requestTokenLogin()
                started = true
            }
        }

        if (!started) {
            activity.runOnUiThread(Runnable {
                finish(LoginResult.FAIL_INVALID_STATE)
            })
        }

        return started
    }

    /**
     * Must be called before startLogin to select the id/password path; null values become empty
     * strings. hasCredentials also changes the deactivation and push-token branches later.
     */
    fun setCredentials(
        prUserId: String?,
        prPassword: String?
    ) {
        hasCredentials = true
        userId = prUserId ?: ""
        password = prPassword ?: ""
    }

    /**
     * Cancels every tracked task and resets the banner loader. The listener is notified only if
     * finish has not already cleared it, so a finished flow does not report twice.
     */
    fun stop() {
        state = FlowState.STOP

        for (task in tasks) {
            task!!.cancel(true)
        }
        tasks.clear()

        if (pendingTask != null) {
            pendingTask!!.reset()
        }
        pendingTask = null

        if (listener != null) {
            if (failResult == LoginResult.SUCCESS) {
                failResult = LoginResult.FAIL_STOP
            }
            listener!!.onFlowFinished(this, failResult)
            listener = null
        }
    }

    private fun requestIdPwdLogin() {
        SyLog.info("REQ_ID_PWD_LOGIN")
        state = FlowState.REQ_ID_PWD_LOGIN

        val task = LoginTask(userId, password, object : LoginTask.LoginCallback {
            override fun onLoginFinished(task: LoginTask, result: LoginTask.LoginResult) {
                tasks.remove(task)

                attemptCount++
                if (!result.isSuccess) {
                    // Invalid-account and other-reason failures end the flow at once instead of
                    // retrying.
                    if (attemptCount >= maxAttempts || result.loginResult == LoginResult.FAIL_LR_STEP__RC_INVALID_ACCOUNT || result.loginResult == LoginResult.FAIL_LR_STEP__RC_OTHERS) {
                        finish(result.loginResult)
                    } else {
                        requestIdPwdLogin()
                    }
                } else {
                    loginUserId = result.mbId
                    userSerial = result.mbNo
                    loginToken = result.loginToken
                    tokenTime = result.loginTokenExpireTime

                    // Resets the counter so token login gets its own attempts.
                    attemptCount = -1

                    requestTokenLogin()
                }
            }
        })
        tasks.add(task)
        task.executeTask()
    }

    private fun requestTokenLogin() {
        SyLog.info("REQ_TOKEN_LOGIN")
        state = FlowState.REQ_TOKEN_LOGIN

        val task = TokenLoginTask(loginToken, object : TaskCallback {
            override fun onTaskFinished(task: AsyncTask<*, *, *>?, status: Int) {
                if (task != null) {
                    tasks.remove(task)
                }

                val result: LoginUserResult =
                    if ((task is TokenLoginTask)) task.result else LoginUserResult()

                attemptCount++
                if (!result.isSuccess) {
                    // Deactivation is handled only on the auto-login path; it finishes as SUCCESS
                    // once the push token is deleted.
                    if (!hasCredentials && result.loginResult == LoginResult.FAIL_TLR_STEP__DEACTIVATE_ACCOUNT) {
                        startDeactivate()
                    } else if (attemptCount >= maxAttempts || result.loginResult == LoginResult.FAIL_TLR_STEP__INVALID_LOGIN_TOKEN) {
                        finish(result.loginResult)
                    } else {
                        requestTokenLogin()
                    }
                } else {
                    val session: UserSession = UserSession.getInstance()
                    // Login info is stored only after id/password login; on the token path the
                    // session already holds it.
                    if (!loggedIn) {
                        session.setLoginInfo(loginUserId, userSerial, loginToken, tokenTime)
                        loggedIn = true
                    }
                    FileStore.setLoginUser(session.getUserId())
                    // 여기서 accessToken이 변경됨
                    session.setAccessToken(result.accessToken)
                    session.saveAutoRegGameFriend(result.autoRegGameFriend)

                    session.applyMemberInfo(result)

                    MyVideoUploader.maxFileCount = result.onceUploadMaxCount

                    loadUserData()
                }
            }
        })
        tasks.add(task)
        task.executeTask()
    }

    private fun loadUserData() {
        SyLog.info("READY_USER_DATA")
        state = FlowState.READY_USER_DATA

        val task: UserDataTask = UserDataTask(this, loginUserId)
        tasks.add(task)
        task.executeTask()
    }

    private fun startDeactivate() {
        SyLog.info("DEACTIVATE_ACCOUNT")
        state = FlowState.DEACTIVATE_ACCOUNT

        // clear session
        val session: UserSession = UserSession.getInstance()

        // User id and serial are read before the session is logged out and its user id set to "",
        // so the push token deletion targets the previous account.
        val pushTokenUserId = session.getUserIdOrEmpty()
        val pushTokenUserSerial = session.getMbNo()

        session.logout(true)

        session.setUserId("")

        // delete pushToken
        val task = PushTokenDeleteTask(pushTokenUserId!!, pushTokenUserSerial)
        task.setListener(object : TaskCallback {
            override fun onTaskFinished(task: AsyncTask<*, *, *>?, status: Int) {
                tasks.remove(task)

                // The result is SUCCESS whatever status the deletion returns, so finish does not
                // log out a second time.
                finish(LoginResult.SUCCESS)
            }
        })
        tasks.add(task)
        task.executeParallel()
    }

    private fun startPushSetup() {
        SyLog.info("CHAT_N_PUSH_N_EVENT")
        state = FlowState.CHAT_N_PUSH_N_EVENT

        // Banner loading runs alongside push setup; banners are stored only if stop has not
        // already reset and cleared the loader.
        pendingTask = BannerLoader()
        pendingTask!!.start(object : FinishListener {
            override fun onFinish() {
                if (pendingTask != null) {
                    UserSession.getInstance().eventBanners = pendingTask!!.banners
                }

                pendingTask = null

                finishIfIdle()
            }
        })

        // FCM 등록
        var needPushToken = false
        // With credentials, a token is fetched whenever the user is logged in. Without them, it is
        // fetched only when an advertising id is stored but no push token is.
        if (hasCredentials) {
            needPushToken = loggedIn
        } else {
            val sharedPreferences =
                MyApplication.getAppContext().getSharedPreferences("PrefAppData", Context.MODE_PRIVATE)
            val advertisingId = sharedPreferences.getString("PkAdDeviceId", "")
            val pushToken = sharedPreferences.getString("PkAdPushToken", "")

            if (!advertisingId.isNullOrBlank() && pushToken.isNullOrBlank()) {
                needPushToken = true
            }
        }
        if (needPushToken) {
            val pending = FirebaseMessaging.getInstance().getToken()
            // A non-blank token is saved to preferences and then registered; an empty token,
            // cancellation or failure still lets login finish, without push registration.
            pending.addOnSuccessListener(OnSuccessListener { newToken: String? ->
                if (newToken == null || newToken.isBlank()) {
                    SyLog.info("push token create fail : empty token")
                    finishIfIdle()
                } else {
                    SyLog.info("push token create success")
                    val sharedPreferences =
                        MyApplication.getAppContext().getSharedPreferences("PrefAppData", Context.MODE_PRIVATE)
                    val editor = sharedPreferences.edit()
                    editor.putString("PkAdPushToken", newToken)
                    editor.apply()

                    startRegister()
                }
            })
            pending.addOnCanceledListener {
                SyLog.info("push token create canceled")
                finishIfIdle()
            }
            pending.addOnFailureListener { e: Exception ->
                SyLog.info("push token create fail : $e")
                finishIfIdle()
            }
        } else if (!hasCredentials && autoLoginEnabled && loggedIn && UserSession.getInstance().isKakaoPushExpired) {
            startRegister()
        } else {
            finishIfIdle()
        }
    }

    /**
     * Called by the banner, push-token and registration callbacks, so whichever of them completes
     * last ends the flow. For example, if banners finish while PushTask is still in tasks, nothing
     * happens until PushTask's callback runs.
     */
    private fun finishIfIdle() {
        if (tasks.size == 0 && pendingTask == null) {
            finish(LoginResult.SUCCESS)
        }
    }

    private fun startRegister() {
        // 푸시 등록
        val params = PushTask.RequestParams(PushTask.RequestType.Register, userSerial)
        val task = PushTask(params, object : TaskCallback {
            override fun onTaskFinished(task: AsyncTask<*, *, *>?, status: Int) {
                tasks.remove(task)

                finishIfIdle()
            }
        })
        tasks.add(task)
        task.executeTask()
    }

    /**
     * Clears tasks without cancelling them; the listener is called once and then dropped.
     */
    private fun finish(result: LoginResult) {
        this.state = FlowState.FINISH

        tasks.clear()

        if (result != LoginResult.SUCCESS) {
            UserSession.getInstance().logout(true)
        }

        if (listener != null) {
            failResult = result
            listener!!.onFlowFinished(this, failResult)
            listener = null
        }
    }

    /**
     * Holds the flow through a WeakReference; if the flow has been collected or the task is
     * cancelled, the chain stops without calling back.
     */
    private class UserDataTask(proc: LoginFlow, prUserId: String) : ExecutorTask<Void, Void, Void>() {
        private val procRef: WeakReference<LoginFlow>
        private val userId: String

        init {
            procRef = WeakReference<LoginFlow>(proc)
            userId = prUserId
        }

        /**
         * The database is closed and reopened for the new user; on test devices, databases are
         * imported from the test folder first.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            // 기존 DB 연결을 끊고 새로 접속한다.
            DbManager.closeInstance()

            // 테스트 기기 확인
            if (DeviceUtils.isTestDevice) {
                FileStore.importDatabasesFromTestFolder()
            }

            DbManager.getInstance().checkDb()

            FileStore.setupUserPaths(this.userId)

            return null
        }

        override fun onPostExecute(voids: Void?) {
            if (isCancelled) {
                return
            }

            val proc: LoginFlow? = procRef.get()
            if (proc == null) {
                return
            }

            // The task removes itself before push setup starts, so finishIfIdle sees an accurate
            // task count.
            proc.tasks.remove(this)
            proc.startPushSetup()
        }
    }
}
