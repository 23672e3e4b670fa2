/*
 * Runs the app launch as a chain of five steps, where each step ends by calling dispatchIntroStep
 * with the next one: permission prompts, expired-session cleanup, parallel settings and country
 * tasks with an update check, auto login, and handing off to the next screen. Background tasks are
 * kept in runningTasks, and the chain advances only when that set is empty, so each callback
 * removes its own task before deciding. The process-wide AppState keeps the pending chat room and
 * push data, which popups were shown, and the login stage, and it builds the Intent for the screen
 * that follows. onResumeSetup starts the chain, or jumps to the hand-off when the last pass
 * finished under five minutes ago and the build version is not 4. onPause cancels every task, the
 * login flow, the dialog and the download.
 */
package kr.co.solrerio.android.solrerio.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import auth.SessionValidator
import auth.LoginFlow
import auth.UserSession
import app.base.BaseActivity
import app.callback.TaskCallback
import app.common2.HandlerRegistry
import app.common2.AppConstants
import app.core.BaseApplication
import app.core.DeviceFeatures
import app.core.Logger2
import app.core.AppModeChecker
import app.core.UiHelper
import app.download.AppSettings
import app.download.CountryCheckTask
import app.download.DownloadTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ReleaseConfig
import kr.co.solrerio.android.solrerio.chat.ChatRoomActivity
import kr.co.solrerio.android.solrerio.service.FriendSynchService
import kr.co.solrerio.android.solrerio.ui.main.MainActivity
import kr.co.solrerio.android.solrerio.web.WebUrls
import app.chat.message.AppInfo
import app.chat.message.ChatRoomDao
import app.push.PushCleanupTask
import app.push.SystemPush
import app.common.FileStore
import test.TestMainActivity
import app.base2.UiStyleActivity
import app.util.DateUtils
import app.util.DelayTask
import app.util.DeviceHelper
import app.util.PermissionChecker
import java.io.File

class IntroActivity : BaseActivity() {

    companion object {
        /**
         * Shared by every IntroActivity instance in the process, so pending push, chat room and
         * popup progress outlive recreation of the activity.
         */
        private var instance: AppState? = null

        /**
         * Created lazily under a lock on the AppState class; the second null test stops two
         * threads that both passed the first test from each creating an instance.
         */
        @JvmStatic
        val state: AppState
            get() {
                if(null == instance) {
                    synchronized(AppState::class.java) {
                        if(null == instance) {
                            instance = AppState()
                        }
                    }
                }
                return instance!!
            }
    }

    /**
     * Used only for the AppSettings task. Its push info becomes the popup candidate that
     * createNextIntent may show later, and then the shared completion path runs.
     */
    private val taskCallback = object: TaskCallback {

        override fun onTaskFinished(task: AsyncTask<*, *, *>?, requestCode: Int) {
            if(task is AppSettings) {
                state.pendingPopupPush = task.getPushInfo()
            }
            proceedAfterTasks(task)
        }
    }

    private val simpleTaskCallback = object: TaskCallback {

        override fun onTaskFinished(task: AsyncTask<*, *, *>?, requestCode: Int) {
            proceedAfterTasks(task)
        }
    }

    /**
     * loginTask is cleared before step 5 because proceedAfterLogin returns early while a login
     * flow exists in a state other than FINISH or STOP.
     */
    private val mLoginListener = object: LoginFlow.FlowListener {

        override fun onFlowFinished(loginFlow: LoginFlow?, loginResult: SessionValidator.LoginResult?) {
            loginTask = null
            dispatchIntroStep(IntroElement.STEP5_FINISH_INTRO_PROCESS)
        }
    }

    private val mDownloadListener = object: DownloadTask.Listener {

        override fun onProgress(totalBytes: Int, processBytes: Int) {
            downloadProgressDialog?.run {
                if(isShowing) {
                    // Example: 512 of 2048 bytes gives 0.25 * 100 = 25 percent.
                    val percent = ((processBytes.toFloat()/totalBytes) * 100).toInt()
                    setProgress(percent)
                }
            }
        }

        // Both outcomes close the progress dialog first. With a null file, the chain resumes
        // through proceedAfterTasks with updateChecked already true, so it moves on to step 4.
        // With a file, the app restarts with the INSTALL type.
        override fun onResult(task: DownloadTask?, requestCode: Int, localFile: Uri?) {
            cancelDownload()
            if(localFile == null) {
                Toast.makeText(this@IntroActivity, R.string.etc__msg_failed_download_file,
                    Toast.LENGTH_LONG).show()
                proceedAfterTasks(null)
                return
            }
            MyApplication.instance.restartApp(BaseApplication.RestartType.INSTALL, ExitAppCompatActivity::class, null)
        }
    }

    /**
     * Guards the build checks that run on the first resume only; onNewIntent clears it.
     */
    private var processStarted: Boolean = false
    private var loginTask: LoginFlow? = null
    /**
     * Set to true when proceedAfterTasks runs the update check. When checkDataWithoutLogin finds
     * it true, it skips AppSettings and resets it to false, so a rerun of step 3 checks update
     * availability again without fetching settings.
     */
    private var updateChecked: Boolean = false
    private var updateDialog: AlertDialog? = null

    private var downloadTask: DownloadTask? = null
    private var downloadProgressDialog: ProgressDialog? = null
    private var permissionRequest: PermissionChecker? = null

    /**
     * Tasks of the current step still in flight. proceedAfterTasks and proceedAfterLogin advance
     * only once it is empty, and onPause cancels and clears it.
     */
    private val runningTasks = HashSet<AsyncTask<*, *, *>>()

    private fun checkAutoLoginSession() {
        // The member number is read before logout so the push cleanup task gets the number of the
        // session being ended. Step 3 then waits for that task to report back; without an expired
        // session it runs at once.
        if (UserSession.getInstance().logoutCheckLoggedIn()) {
            Logger2.debug("expired login token!!:" + DateUtils.describeTimestamp(UserSession.getInstance().getLoginTokenExpireTime()))
            val mbNo: Long = UserSession.getInstance().mbNo
            UserSession.getInstance().logout(true)
            val cleanupTask = PushCleanupTask(mbNo, object : TaskCallback {
                override fun onTaskFinished(task: AsyncTask<*, *, *>?, requestCode: Int) {
                    runningTasks.remove(task)
                    HandlerRegistry.getInstance().notifyOne(33, null)
                    dispatchIntroStep(IntroElement.STEP3_CHECK_DATA_WIDTHOUT_LOGIN)
                }
            })
            runningTasks.add(cleanupTask)
            cleanupTask.executeSerial()
        } else {
            dispatchIntroStep(IntroElement.STEP3_CHECK_DATA_WIDTHOUT_LOGIN)
        }
    }

    /**
     * With valid user data, step 5 waits for the login flow's listener; if startLogin returns
     * false, only an error is logged here. Without user data, step 5 follows a 1000 ms delay task.
     */
    private fun checkDataForLogin() {
        if(UserSession.getInstance().isUserDataValid) {
            loginTask = LoginFlow()
            loginTask!!.listener = mLoginListener
            if(!loginTask!!.startLogin(this)) {
                Logger2.error("intro auto login fail")
            }
        } else {
            DelayTask(1000, object : TaskCallback {
                override fun onTaskFinished(task: AsyncTask<*, *, *>?, requestCode: Int) {
                    dispatchIntroStep(IntroElement.STEP5_FINISH_INTRO_PROCESS)
                }
            }).executeTask()
        }
    }

    /**
     * AppSettings runs only when updateChecked is false, while CountryCheckTask runs on every
     * pass. Both are added to runningTasks before starting in parallel, so whichever finishes last
     * carries the chain on in proceedAfterTasks.
     */
    private fun checkDataWithoutLogin() {
        var appSettingTask: AppSettings? = null

        if(!updateChecked) {
            appSettingTask = AppSettings(state.pendingPush, taskCallback).also {
                runningTasks.add(it)
            }
        } else {
            updateChecked = false
        }

        val countryTask = CountryCheckTask(simpleTaskCallback)
        runningTasks.add(countryTask)

        if (runningTasks.size == 0) {
            proceedAfterTasks(null)
        } else {
            appSettingTask?.executeParallel()
            countryTask.executeParallel()
        }
    }

    /**
     * On the first check the user is sent to AppPermissionActivity and nothing is dispatched. When
     * this activity resumes, state.timestamp is still 0, so onResumeSetup starts again at step 1.
     */
    private fun checkAppPermission() {
        val prefs = getSharedPreferences("PrefAppData", MODE_PRIVATE)
        val hasCheckInitPermission = prefs.getBoolean("AppData.CheckInitPermission", false)
        if(!hasCheckInitPermission) {
            startActivity(Intent(this, AppPermissionActivity::class.java))
            return
        }
        val hasCheckOnceNotiPerm = prefs.getBoolean("AppData.CheckOnceNotiPerm", false)
        // On Android 13 or later the notification permission is requested once. The flag is saved
        // whatever the result, and the callback dispatches step 2.
        if(!hasCheckOnceNotiPerm && DeviceFeatures.instance.isAndroid13OrLater()) {
            permissionRequest = PermissionChecker(object: PermissionChecker.PermissionCallback {

                override fun onCheckFinished(allGranted: Boolean, grantedPermissionSet: Set<String>, set: Set<String>) {
                    permissionRequest = null
                    prefs.edit().run {
                        putBoolean("AppData.CheckOnceNotiPerm", true)
                        apply()
                    }
                    dispatchIntroStep(IntroElement.STEP2_CHECK_AUTO_LOGIN_SESSION)
                }
            })
            permissionRequest!!.setPermissions(Manifest.permission.POST_NOTIFICATIONS)
            permissionRequest!!.check2()
            return
        }
        dispatchIntroStep(IntroElement.STEP2_CHECK_AUTO_LOGIN_SESSION)
    }

    /**
     * Removes the finished task, then waits until every task of step 3 is done. On the first pass
     * it reads AppSettings.getUpdateAvailability. Any value other than None shows an update dialog
     * and pauses the chain, and Nessesary makes that update mandatory; otherwise step 4 starts.
     * Calls with null from a dialog or a failed download find updateChecked true and go straight
     * to step 4.
     */
    private fun proceedAfterTasks(task: AsyncTask<*, *, *>?) {
        task?.run {
            runningTasks.remove(task)
        }

        if(runningTasks.size > 0) return

        if(!updateChecked) {
            updateChecked = true
            AppSettings.getUpdateAvailability().run {
                if(!this.equals(AppConstants.Availability.None)) {
                    showUpdateByStore(AppConstants.Availability.Nessesary.equals(this))
                    return
                }
            }
        }
        dispatchIntroStep(IntroElement.STEP4_CHECK_DATA_FOR_LOGIN)
    }

    /**
     * Final step. Once no task is running and any login flow has reached FINISH or STOP, it may
     * schedule a friend sync. It then records the finish time for the five-minute shortcut, starts
     * the screen from createNextIntent and finishes this activity.
     */
    private fun proceedAfterLogin(task: AsyncTask<*, *, *>?) {
        task?.run {
            runningTasks.remove(task)
        }

        if(runningTasks.size > 0) return

        loginTask?.run {
            if(LoginFlow.FlowState.FINISH != state && LoginFlow.FlowState.STOP != state) {
                return
            }
        }

        var selfStartup = false

        if(UserSession.getInstance().isUserDataValid) {
            AppInfo.load().let {
                if(it.isFriendsActivation && AppConfig.qrEnabled) {
                    val prefs = getSharedPreferences("PrefEtcData", MODE_PRIVATE)
                    // A positive stored time is reset to -1 in preferences but still used locally,
                    // so it counts for this one check only.
                    var synchTime = prefs.getLong("Friend.FirstSynch.LastTime", -1)
                    if(synchTime > 0) {
                        prefs.edit().run {
                            putLong("Friend.FirstSynch.LastTime", -1)
                            apply()
                        }
                    }

                    // The later of the stored time and AppInfo's friendsSynchTime is used. A sync
                    // is scheduled 10 seconds later on the main thread when that time is more than
                    // 30*60*1000 = 1,800,000 ms old. With both values at or below 0, the
                    // difference is at least the whole current time, so the sync is scheduled.
                    it.friendsSynchTime.run {
                        if(this > synchTime) {
                            synchTime = this
                        }
                    }
                    if(System.currentTimeMillis() - synchTime > 30*60*1000) {
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(10000)
                            FriendSynchService.start(0, true)
                        }
                    }
                }
            }
        }
        state.timestamp = System.currentTimeMillis()

        // The IpphActivityClass extra names the target screen; when it is IntroActivity itself,
        // this activity is not finished. A null Intent starts nothing, and the activity just
        // finishes.
        state.createNextIntent(this)?.run {
            getSerializableExtra("IpphActivityClass")?.run {
                if(this is Class<*>) {
                    selfStartup = (this == IntroActivity::class.java)
                }
            }
            startActivity(this)
        }

        if(selfStartup) {
            return
        }
        finish()
    }

    /**
     * A mandatory update gets no Later button, and the dialog cannot be cancelled. The Update
     * button restarts the app for installation in the Play Store case; otherwise it downloads the
     * package from the homepage.
     */
    private fun showUpdateDialog(nessesaryUpdate: Boolean, isPlaystore: Boolean) {
        val resIdMsg: Int = if(nessesaryUpdate) R.string.etc__msg_auto_app_update_nessesary else R.string.etc__ask_auto_app_update

        AlertDialog.Builder(this).setCancelable(false)
            .setTitle(R.string.version__dlg_title)
            .setMessage(resIdMsg).setOnDismissListener {
                updateDialog = null
            }.setPositiveButton(R.string.version__btn_update) { dialog, which ->
                if(isPlaystore) {
                    MyApplication.instance.restartApp(BaseApplication.RestartType.INSTALL, ExitAppCompatActivity::class, null)
                } else {
                    startHomepageDownload()
                }
            }.also {
                if(nessesaryUpdate) return@also

                it.setNegativeButton(R.string.version__btn_later) { dialog, which ->
                    // 업데이트를 미루면 업데이트 확인이 끝난 상태로 로그인 데이터 확인 단계로 진행한다.
                    proceedAfterTasks(null)
                }
            }
            .show()
            .also {
                updateDialog = it
            }
    }


    /**
     * For other stores the dialog only informs. An optional update offers Later, which continues
     * the chain; a mandatory one offers only exiting the app through an EXIT restart.
     */
    private fun showMarketUpdateDialog(nessesaryUpdate: Boolean) {
        AlertDialog.Builder(this).setCancelable(false)
            .setTitle(R.string.version__dlg_title).setOnDismissListener {
                updateDialog = null
            }.also {
                if(!nessesaryUpdate) {
                    it.setMessage(R.string.etc__msg_others_market_app_update)
                        .setPositiveButton(R.string.version__btn_later) { dialog, which ->
                            proceedAfterTasks(null)
                        }
                } else {
                    it.setMessage(R.string.etc__msg_others_market_app_update_nessesary)
                        .setPositiveButton(R.string.etc__app_exit) { dialog, which ->
                            MyApplication.instance.restartApp(BaseApplication.RestartType.EXIT, ExitAppCompatActivity::class, null)
                        }
                }
            }
            .show()
            .also {
                updateDialog = it
            }
    }

    /**
     * AppConfig.startPage is compared ignoring case. playstore and homepage both use
     * showUpdateDialog, each with its own update route, and any other value gets the market
     * notice.
     */
    private fun showUpdateByStore(nessesaryUpdate: Boolean) {
        val storeStartPage: String = AppConfig.startPage

        if(storeStartPage.equals("playstore", true)) {
            showUpdateDialog(nessesaryUpdate, true)
        } else if(storeStartPage.equals("homepage", true)) {
            showUpdateDialog(nessesaryUpdate, false)
        } else {
            showMarketUpdateDialog(nessesaryUpdate)
        }
    }

    /**
     * Outside the homepage setup, the download listener gets a failed result at once, which shows
     * the failure toast and continues the chain. Otherwise a horizontal progress dialog that
     * cannot be cancelled is shown, and the package is downloaded to FileStore's APK path.
     * Progress and result go to mDownloadListener.
     */
    private fun startHomepageDownload() {
        if(!AppConfig.startPage.equals("homepage", true)) {
            mDownloadListener.onResult(null, 0xff00, null)
            return
        }
        val pathMsg: String = this.getString(R.string.etc__msg_downloading)

        ProgressDialog(this).run {
            downloadProgressDialog = this
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setMessage(pathMsg)
            setCancelable(false)
            show()
        }

        val urlStr = WebUrls.getPageUrl(R.string.url_svc__homepage_install).url
        val destFile = FileStore.getApkFilePath(this)
        val uri = Uri.fromFile(File(destFile))
        DownloadTask(urlStr, uri, mDownloadListener).run {
            downloadTask = this
            executeParallel()
        }
    }

    /**
     * Every hand-off between steps passes through here; a null element falls through to the final
     * step.
     */
    private fun dispatchIntroStep(introElem: IntroElement?) {
        when(introElem) {
            IntroElement.STEP1_NOTIFY_APP_PERMISSION -> {
                Logger2.debug("introProcess::STEP1_NOTIFY_APP_PERMISSION")
                checkAppPermission()
            }
            IntroElement.STEP2_CHECK_AUTO_LOGIN_SESSION -> {
                Logger2.debug("introProcess::STEP2_CHECK_AUTO_LOGIN_SESSION")
                checkAutoLoginSession()
            }
            IntroElement.STEP3_CHECK_DATA_WIDTHOUT_LOGIN -> {
                Logger2.debug("introProcess::STEP3_CHECK_DATA_WIDTHOUT_LOGIN")
                checkDataWithoutLogin()
            }
            IntroElement.STEP4_CHECK_DATA_FOR_LOGIN -> {
                Logger2.debug("introProcess::STEP4_CHECK_DATA_FOR_LOGIN")
                checkDataForLogin()
            }
            IntroElement.STEP5_FINISH_INTRO_PROCESS -> {
                Logger2.debug("introProcess::STEP5_FINISH_INTRO_PROCESS")
                proceedAfterLogin(null)
            }
            else -> proceedAfterLogin(null)
        }
    }

    /**
     * Each reference is checked for null and then cleared, so a second call, such as onPause after
     * onResult, does nothing.
     */
    private fun cancelDownload() {
        downloadProgressDialog?.run {
            dismiss()
            downloadProgressDialog = null
        }

        downloadTask?.run {
            this.cancel(true)
            downloadTask = null
        }
    }
    /**
     * Shows the intro logo; the launch steps are started in onResumeSetup.
     */
    override fun defaultUiStyle(): UiStyleActivity.TopUiStyle = UiStyleActivity.TopUiStyle.ActionBarOnlyHide

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.intro__activity)

        findViewById<View>(R.id.iv_intro_udr_logo).visibility = View.VISIBLE
    }

    /**
     * Back presses are consumed while this screen is shown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A new launch intent wipes AppState, including the finish time, and reopens the first-resume
     * checks. The next resume therefore cannot take the five-minute shortcut.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        state.resetAll()
        processStarted = false
    }

    /**
     * Every running task is cancelled, the login flow is stopped, the update dialog is dismissed
     * and the download is cancelled. No work from this pass is left running when a resume starts
     * another.
     */
    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if(runningTasks.size > 0) {
            val iterator = this.runningTasks.iterator()
            iterator.forEach {
                it?.cancel(true)
            }
        }
        runningTasks.clear()

        loginTask?.run {
            stop()
            loginTask = null
        }

        updateDialog?.run {
            if (isShowing) dismiss()
            updateDialog = null
        }

        cancelDownload()
    }

    override fun onResumeSetup() {
        // While a permission request is pending and checkOnResume2 returns true, the rest of the
        // setup is skipped.
        permissionRequest?.run {
            if(this.checkOnResume2()) {
                return
            }
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Notification extras are read once, and then the intent is cleared so that a later resume
        // does not apply them again. A chat room id of -1 means there is no chat room, and only in
        // that case is a system push read.
        intent?.let {
            state.chatRoomId = it.getIntExtra("NotificationChatRoom", -1)
            if(state.chatRoomId == -1) {
                state.pendingPush = it.getParcelableExtra("NotificationSystemPush")
            }
            intent = null
        }

        MyApplication.instance.clearBadgeCount()

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

        if(!processStarted) {
            processStarted = true

            // With build version 1, the first resume stops here without starting any step.
            if(ReleaseConfig.buildVersion == 1) {
                return
            }

            // In a non-release mode on the first run, build version 3 opens TestMainActivity
            // instead of running the intro.
            AppConfig.run {
                if((mode !== AppModeChecker.BuildMode.RELEASE) && firstRun) {
                    var intent: Intent? = null
                    if (ReleaseConfig.buildVersion == 3) {
                        intent = Intent(this@IntroActivity, TestMainActivity::class.java)
                    }

                    intent?.run {
                        startActivity(this)
                        return
                    }
                }
            }
        }

        // Offline: a toast is shown, and nothing starts until a later resume.
        if(DeviceHelper.getNetworkType(this) == DeviceHelper.NetworkType.Offline) {
            UiHelper.showResToast(this, R.string.etc__msg_internet_connection_lost)
            return
        }

        // Example: a pass that finished 2 minutes ago gives 120,000 ms, which is under 300,000, so
        // proceedAfterLogin runs after 500 ms. A zero timestamp gives the whole current time, so
        // the full sequence runs.
        var timestamp = System.currentTimeMillis() - state.timestamp
        // 빌드 버전이 4 가 아니면 5 분 이내 재진입 시 인트로 과정을 생략한다.
        if(ReleaseConfig.buildVersion != 4 && timestamp < 5*60*1000) {
            GlobalScope.launch(Dispatchers.Main) {
                delay(500L)
                proceedAfterLogin(null)
            }
        } else {
            state.timestamp = 0
            dispatchIntroStep(IntroElement.STEP1_NOTIFY_APP_PERMISSION)
        }
    }

    /**
     * Records how far the launch has got. loginState is -1 before any login screen, 0 once
     * LoginActivity was chosen, and 1 once logged in or past login. mainOpened and popupShown keep
     * the popup and login screens from repeating.
     */
    class AppState {

        companion object

        private var popupShown: Boolean = false
        private var loginState: Int = -1
        private var mainOpened: Boolean = false

        var timestamp: Long = 0
        var chatRoomId: Int = -1

        var pendingPush: SystemPush? = null
        var pendingPopupPush: SystemPush? = null

        // 다음에 띄울 화면의 Intent 를 만든다.
        fun createNextIntent(activity: Activity): Intent? {
            // Screens are tried in a fixed order, and the first match is returned: main screen in
            // a new task, chat room, pending push popup, event or push popup, login, then main
            // screen.
            var intent: Intent? = null
            var loggedIn: Boolean

            loggedIn = UserSession.getInstance().isUserDataValid
            MainActivity.taskState.run {
                // 메인 화면을 새 태스크로 연다.
                if(this == MainActivity.TaskState.INVALID
                    || (activity.isTaskRoot && this == MainActivity.TaskState.TASK_ROOT)) {
                    intent = Intent(activity, MainActivity::class.java)
                    intent!!.putExtra("IpphActivityClass", MainActivity::class.java)
                    intent!!.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    return intent
                }

                // 태스크 루트가 아니고 TaskState 가 NONE 인 경우에만 새 태스크 플래그를 설정한다.
                val exclusiveFlag =
                    !((activity.isTaskRoot && this == MainActivity.TaskState.NONE)
                            || (!activity.isTaskRoot && this == MainActivity.TaskState.TASK_ROOT)
                            || activity.isTaskRoot
                            || this != MainActivity.TaskState.NONE)

                // A chat room opens only for a logged-in user whose room exists in ChatRoomDao.
                // The id is then cleared, so the room opens once.
                if(loggedIn && chatRoomId != -1 && ChatRoomDao().hasRoom(chatRoomId)) {
                    intent = Intent(activity, ChatRoomActivity::class.java)
                    intent!!.putExtra("IpphActivityClass",
                        ChatRoomActivity::class.java)
                    intent!!.putExtra("ChatRoomId", chatRoomId)

                    if(exclusiveFlag) intent!!.flags =
                        (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                    chatRoomId = -1
                    return intent
                }

                // A pending system push that passes isPopupValid opens its popup and also discards
                // pendingPopupPush, so only one push popup appears.
                pendingPush?.run {
                    if(isPopupValid()) {
                        intent = Intent(activity, SystemPushPopupActivity::class.java)
                        intent!!.putExtra("IpphActivityClass",
                            SystemPushPopupActivity::class.java)
                        intent!!.putExtra(SystemPushPopupActivity.EXTRA_KEY, pendingPush)

                        if(exclusiveFlag) intent!!.flags =
                            (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                        pendingPush = null
                        pendingPopupPush?.run {
                            pendingPopupPush = null
                        }
                        return intent
                    }
                }

                // This block runs once per pass, because popupShown is set whether or not an
                // Intent results. The event popup gives way to a valid popup push when there is no
                // event popup or minVersion is 1. Unless minVersion is 2, it also gives way when
                // (10*random).toInt() % 3 is not 0; the digits 0, 3, 6 and 9 keep the event popup,
                // about 4 times in 10.
                if(!mainOpened && !popupShown) {
                    intent = EventPopupSingleImageActivity.createPopupIntent(activity)
                    ReleaseConfig.minVersion.run popup@{
                        // 이벤트 팝업을 생략하고 시스템 푸시 팝업을 보여준다.
                        if(intent == null || this == 1 || (this != 2 && (10*Math.random()).toInt() % 3 != 0)) {
                            pendingPopupPush?.run {
                                if(isPopupValid()) {
                                    intent = Intent(activity, SystemPushPopupActivity::class.java)
                                    intent!!.putExtra("IpphActivityClass",
                                        SystemPushPopupActivity::class.java)
                                    intent!!.putExtra(SystemPushPopupActivity.EXTRA_KEY, pendingPopupPush)

                                    pendingPopupPush = null
                                    return@popup
                                }
                            }
                        }
                        // Reached only when the push popup was not taken; it tags the event popup
                        // intent, if there is one.
                        intent?.putExtra("IpphActivityClass",
                                EventPopupSingleImageActivity::class.java)
                    }

                    popupShown = true
                    if(intent != null) {
                        if(exclusiveFlag) intent!!.flags =
                            (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                        return intent
                    }
                }

                // Without login, the login screen is returned on each call while loginState is -1
                // or 0; markLoggedIn moves it to 1 after a login.
                if(!mainOpened && !loggedIn) {
                    if(loginState == -1 || loginState == 0) {
                        loginState = 0

                        intent = Intent(activity, LoginActivity::class.java)
                        intent!!.putExtra("IpphActivityClass",
                            LoginActivity::class.java)

                        if(exclusiveFlag) intent!!.flags =
                            (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                        return intent
                    } else if(loginState != 1) {
                        return null
                    }
                }

                // From here the launch counts as done: pending data is dropped, and the earlier
                // branches stay closed until resetCurrent.
                if(!mainOpened) {
                    chatRoomId = -1
                    pendingPush = null
                    pendingPopupPush = null

                    popupShown = true
                    loginState = 1
                    mainOpened = true
                }

                // A new main screen is started only with TaskState NONE. In any other state,
                // intent is still null here, so the caller starts nothing and the intro just
                // finishes.
                if(this == MainActivity.TaskState.NONE) {
                    intent = Intent(activity, MainActivity::class.java)
                    intent!!.putExtra("IpphActivityClass",
                        MainActivity::class.java)

                    if(exclusiveFlag) intent!!.flags =
                        (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                    return intent
                }
                return intent
            }
        }

        /**
         * Also clears timestamp, so the next resume cannot take the five-minute shortcut.
         */
        fun resetAll() {
            timestamp = 0
            chatRoomId = -1
            pendingPush = null

            resetCurrent()
        }

        /**
         * Returns the popup, login and main-screen markers to their starting values and keeps
         * timestamp.
         */
        fun resetCurrent() {
            chatRoomId = -1
            pendingPush = null
            pendingPopupPush = null
            popupShown = false
            loginState = -1
            mainOpened = false
        }

        /**
         * Promotes the login stage only from 0, and only with valid user data; -1 and 1 stay as
         * they are.
         */
        fun markLoggedIn() {
            if(!UserSession.getInstance().isUserDataValid) {
                return
            }
            if(loginState == 0) {
                loginState = 1
            }
        }
    }
}
