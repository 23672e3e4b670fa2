/*
 * Hosts one web page in a WebView and provides the native services that page calls for. The start
 * intent supplies the page type, URL, title and post parameters, which become a WebPageLoader.
 * onResumeSetup loads the page, or first opens login when the page requires auth and the user data
 * is not valid. Location lookup, shop selection, video picking, mp4 download, account deactivation
 * and video deletion each run through permission checks, result callbacks registered by request
 * code, or background tasks. Results go back to the page as javascript: URLs loaded into the same
 * WebView. One progressDialog field is shared by all of these flows, and each flow replaces or
 * dismisses it; onPause stops location updates and, unless a permission dialog caused the pause,
 * cancels running tasks.
 */
package kr.co.solrerio.android.solrerio.web

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import auth.UserSession
import app.base.BaseActivity
import app.web.JsDialogChromeClient
import app.callback.TaskCallback
import app.common2.AppConstants
import app.core.BaseApplication
import app.core.ColorResolver
import app.core.DeviceFeatures
import app.core.ExecutorTask
import app.core.SyLog
import app.core.UiHelper
import app.download.DownloadTask
import app.download.PushTokenDeleteTask
import app.download.VideoDeleteTask
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.ExitAppCompatActivity
import kr.co.solrerio.android.solrerio.ui.IntroActivity
import kr.co.solrerio.android.solrerio.ui.LoginActivity
import kr.co.solrerio.android.solrerio.ui.shop_search.SelectShopActivity
import app.media.VideoUploadHelper
import app.common.FileStore
import app.common.PermissionDialogFactory
import app.base2.UiStyleActivity
import app.util.AppUtils
import app.util.FileUtils
import app.util.PermissionChecker

/**
 * Declared open. The protected members (handler, progressDialog, _wvMain, _webPageInstance and the
 * progress helpers) are what a subclass can use.
 */
open class WebViewActivity : BaseActivity() {
    companion object {
        /**
         * Request codes used by launchRequest and registerLaunchCallback, each pairing a launched
         * intent with one result callback below. REQUEST_SELECT_SHOP and REQUEST_SELECT_VIDEO get
         * a callback only on the page types that registerLaunchers checks.
         */
        private const val REQUEST_LOGIN = 65445
        private const val REQUEST_LOCATION_SERVICE = 65444
        private const val REQUEST_SELECT_VIDEO = 65446
        private const val REQUEST_SELECT_SHOP = 65447
    }

    /**
     * Stays true until onResumeSetup has called load() once. redirectToLogin, onRestart after a
     * successful login and setupReloadTimer(false) set it back to true, so the next resume does a
     * full load rather than an optional reload.
     */
    private var needsInitialLoad = true
    /**
     * Set when the login screen is launched. While it is set, onResumeSetup does not redirect
     * again and does not start the reload timer, and onPause leaves the timer alone. onRestart
     * clears it only once user data is valid.
     */
    private var loginRequested = false
    /**
     * Set by onDeactivateComplete. showDeactivateCompleteDialog needs both this flag and the
     * push-token task to be done, so whichever of the two finishes last shows the dialog.
     */
    private var deactivateFinished = false
    /**
     * When true, onPause dismisses any progress dialog through dismissProgress.
     */
    private var dismissProgressOnPause = true

    /**
     * Created lazily by setupReloadTimer(true) and set back to null when the timer is torn down.
     */
    protected var handler: Handler? = null
        private set
    private lateinit var _svLog: ScrollView
    private lateinit var _tvLog: TextView

    /**
     * Taken from the "rootWebPageType" extra, falling back to pageType. It is passed on to the
     * favorite-shop page that this screen opens.
     */
    var rootPageType = AppConstants.Screen.None
        private set
    var pageType = AppConstants.Screen.None
        private set
    private var prevRootPageType = AppConstants.Screen.None
    private var pageTitle = ""
    private var urlString = ""
    private var postParam = ""
    private var isSuffixUrl = true
    /**
     * A value of 0 or less keeps the loader's own timeout, because onCreate only applies positive
     * values.
     */
    private var parentLoadTimeout: Long = 0

    private var permissionChecker: PermissionChecker? = null
    protected var progressDialog: ProgressDialog? = null
    /**
     * Background tasks owned by this activity. startDownload cancels the first DownloadTask it
     * finds here before adding a new one, and onPause cancels and clears all of them.
     */
    private val runningTasks: MutableSet<ExecutorTask<*, *, *>> = HashSet()

    /**
     * Non-null while push-token deletion is in flight. It guards confirmDeactivate against a
     * second start and holds back the completion dialog.
     */
    private var deactivateTask: PushTokenDeleteTask? = null

    private var videoDeleteTask: VideoDeleteTask? = null

    protected lateinit var _wvMain: WebView
    protected lateinit var _webPageInstance: WebPageLoader

    /**
     * Set from outside through setNeedsReload and consumed on the next resume, but only when the
     * initial load has already happened.
     */
    private var needsReload: Boolean = false

    val webPage: WebPageLoader
        get() = _webPageInstance

    fun setNeedsReload(needsReload: Boolean) {
        this.needsReload = needsReload
    }

    /**
     * Runs whatever the result code. If login left no valid user data, finish() runs, which may
     * hand off to the next intent chosen by IntroActivity state. reloadPage is called in both
     * cases.
     */
    private val loginResultCallback = ActivityResultCallback { result: ActivityResult ->
        if (!UserSession.getInstance().isUserDataValid) {
            finish()
        }
        this.reloadPage()
    }

    /**
     * Coming back from the system location settings repeats the permission request. When
     * permission is granted, that request re-checks the providers through checkLocationService,
     * whatever the result code.
     */
    private val locationResultCallback = ActivityResultCallback { result: ActivityResult ->
        this.requestLocationPermission()
    }

    /**
     * Registered only on the MyVideos page. The picked video's result code and data are passed
     * straight to VideoUploadHelper.
     */
    private val videoPickCallback = ActivityResultCallback { result: ActivityResult ->
        val helper = VideoUploadHelper
        helper.onPickedVideoResult(this, result.resultCode, result.data)
    }

    /**
     * Acts only on the member modify, join and simple sign-up pages, and only for RESULT_OK with
     * data. A missing guid becomes 0. For example, guid 1234 produces
     * "javascript:updateMyShop(1234)"; Locale.US keeps the digits ASCII.
     */
    private val selectShopCallback = ActivityResultCallback { result: ActivityResult ->
        if (this._webPageInstance.pageType != AppConstants.Screen.MemberModify && this._webPageInstance.pageType != AppConstants.Screen.MemberJoin && this._webPageInstance.pageType != AppConstants.Screen.SimpleSignUp) {
            SyLog.infoWithTag("OK_web", "[CallbackForSelectShop] invalid state")
            return@ActivityResultCallback
        }

        val resultCode = result.resultCode
        if (resultCode != Activity.RESULT_OK) {
            return@ActivityResultCallback
        }

        val resultIntent = result.data ?: return@ActivityResultCallback

        val shopGuid = resultIntent.getIntExtra(SelectShopActivity.getGuidExtraKey(), 0)
        val shopName = resultIntent.getStringExtra(SelectShopActivity.getNameExtraKey())

        SyLog.debugWithTag("OK_web", "selectedShop : {shopGuid:$shopGuid, shopName:$shopName}")

        val jsFuncRaw = "javascript:updateMyShop(%d)"
        val jsFunc: String = String.format(Locale.US, jsFuncRaw, shopGuid)
        SyLog.debugWithTag("OK_web", "jsFunc:$jsFunc")
        this._wvMain.loadUrl(jsFunc)
    }

    /**
     * Every callback is handed to the UI thread, because showLocation shows toasts and calls into
     * the WebView. A disabled provider or a provider going out of service is reported as a failed
     * lookup (null).
     */
    private val locationListener: LocationListener = object : LocationListener {
        private fun notifyLocation(location: Location?) {
            runOnUiThread { showLocation(location) }
        }

        override fun onLocationChanged(location: Location) {
            this.notifyLocation(location)
        }

        override fun onProviderDisabled(provider: String) {
            this.notifyLocation(null)
        }

        // Does nothing, so a lookup that is in progress keeps waiting for a fix.
        override fun onProviderEnabled(provider: String) {
        }

        // Only OUT_OF_SERVICE counts as a failure; other statuses are ignored.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            if (status == LocationProvider.OUT_OF_SERVICE) {
                this.notifyLocation(null)
            }
        }
    }

    /**
     * Without compat support, WebView.reload() repeats the current page. With it, the reload goes
     * through WebPageLoader.load() instead.
     */
    fun reloadPage() {
        if (!DeviceFeatures.instance.hasCompatSupport()) {
            this._wvMain.reload()
        } else {
            this._webPageInstance.load()
        }
    }

    /**
     * With true, installs a page-finished listener that schedules reloadPage 30000 ms (30 s) after
     * every finished load. Clearing the handler first leaves at most one reload pending. With
     * false, cancels the pending reload, drops the handler (the listener stays, but its handler?.
     * calls then do nothing) and sets needsInitialLoad.
     */
    private fun setupReloadTimer(isSetup: Boolean) {
        if (isSetup) {
            if (handler == null) {
                handler = Handler()
            }

            this._webPageInstance.webClient.setPageFinishedListener(object : AppWebViewClient.PageFinishedListener {
                override fun onFinished(view: WebView?, url: String?) {
                    val r: Runnable = Runnable { reloadPage() }
                    handler?.removeCallbacksAndMessages(null)
                    handler?.postDelayed(r, 30000)
                }
            })
        } else {
            handler?.removeCallbacksAndMessages(null)
            handler = null

            this.needsInitialLoad = true
        }
    }

    /**
     * With no LocationManager, reports failure at once. Otherwise shows a cancelable progress
     * dialog whose cancel stops updates, then asks for fixes at least 10000 ms and 2000 m apart.
     * The first fix goes to showLocation, which stops updates again, so this acts as a one-shot
     * lookup.
     */
    private fun requestLocationUpdates(provider: String) {
        val service = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (service == null) {
            this.showLocation(null)
            return
        }

        this.toggleProgress(true, R.string.loc_service__ing_check_gps, true, DialogInterface.OnCancelListener { dialog -> this.stopLocationUpdates() })

        val MIN_DISTANCE = 2000f
        val MIN_TIME = 1000 * 10L
        service.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this.locationListener)
    }

    /**
     * Only URLs whose last path segment has an mp4 extension (case ignored) are downloaded, e.g.
     * ".../clip.MP4". The saved name is "Download_SOLRERIO_" plus a 14-digit yyyyMMddHHmmss stamp
     * plus ".mp4".
     */
    private fun startDownload(downloadUrl: String) {
        val uri = Uri.parse(downloadUrl)
        val paths = uri.pathSegments

        // A URL with no path segments gives "", whose extension fails the mp4 check below.
        val localFileName = if ((paths.size > 0)) paths[paths.size - 1] else ""

        val fileUtils = FileUtils
        if (!("mp4".equals(fileUtils.getFileExtension(localFileName), ignoreCase = true))) {
            UiHelper.showResToast(this, R.string.etc__msg_task_cannot_run)
            return
        }

        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
        val fileName = "Download_SOLRERIO_$timeStamp.mp4"

        var saveUri: Uri? = null
        // On Android 10 and later, a pending (IS_PENDING=1) MediaStore video row is inserted under
        // FileStore.videoDirRelative, and that insert can return null. Older versions get a file
        // URI in the public video directory instead.
        if (DeviceFeatures.instance.isAndroid10OrLaterAlt()) {
            val contentValues = ContentValues()

            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, FileStore.videoDirRelative)
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 1)
            saveUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
        } else {
            val dirPath = FileStore.getPublicSwingVideoDirPath()
            val savePath = dirPath + File.separator + fileName
            val saveFile = File(savePath)
            saveUri = Uri.fromFile(saveFile)
        }

        SyLog.debug("saveUri:$saveUri")
        if (saveUri == null) {
            UiHelper.showResToast(this, R.string.etc__msg_task_cannot_run)
            return
        }

        val msg = getString(R.string.etc__msg_downloading)
        // Canceling the dialog cancels the first DownloadTask found in runningTasks and removes it
        // from the set.
        this.showProgressDialog(msg, true, DialogInterface.OnCancelListener { dialog ->
            var downloadTask: DownloadTask? = null
            val it = runningTasks.iterator()
            while (it.hasNext()) {
                val t = it.next()
                if (t is DownloadTask) {
                    downloadTask = t
                    break
                }
            }

            if (downloadTask != null) {
                runningTasks.remove(downloadTask)
                downloadTask.cancel(true)
            }
        })

        // 실행 중인 다운로드 작업이 있다면 중지
        var downloadTask: DownloadTask? = null
        val it = runningTasks.iterator()
        while (it.hasNext()) {
            val t = it.next()
            if (t is DownloadTask) {
                downloadTask = t
                break
            }
        }

        if (downloadTask != null) {
            runningTasks.remove(downloadTask)
            downloadTask.cancel(true)
        }

        // The listener callbacks drive the same horizontal dialog. onProgress turns bytes into a
        // percentage, for example 512 of 2048 gives 0.25 and then 25. onResult dismisses the
        // dialog and removes the task from runningTasks.
        downloadTask = DownloadTask(downloadUrl, saveUri, object : DownloadTask.Listener {
            override fun onProgress(contentLength: Int, readLength: Int) {
                val ratio = readLength.toFloat() / contentLength
                val rate = (ratio * 100).toInt()

                updateDownloadProgress(rate)
            }

            override fun onResult(task: DownloadTask?, status: Int, uri: Uri?) {
                dismissProgress()

                if (task != null) {
                    runningTasks.remove(task)
                }

                // Only RC_SUCCESS is reported as a completed download. Every other status shows
                // the failure toast.
                if (status == DownloadTask.RC_SUCCESS) {
                    Toast.makeText(this@WebViewActivity, R.string.etc__msg_completed_download_file, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@WebViewActivity, R.string.etc__msg_failed_download_file, Toast.LENGTH_LONG).show()
                }
            }
        })
        runningTasks.add(downloadTask)
        // Runs on the serial executor.
        downloadTask.executeSerial()
    }

    /**
     * Asks IntroActivity.state for a next intent and starts it if there is one. When that intent's
     * "IpphActivityClass" extra is this activity's own class, super.finish() is skipped and this
     * activity stays. With no next intent, the activity simply finishes.
     */
    override fun finish() {
        val nextIntent = IntroActivity.state.createNextIntent(this)

        var nextIsSelf = false
        nextIntent?.also { intent ->
            val nextClass = intent.getSerializableExtra("IpphActivityClass") as Class<*>?
            nextIsSelf = (nextClass?.equals(this::class.java) == true)
            startActivity(intent)
        }

        if (nextIsSelf) {
            return
        }

        super.finish()
    }

    /**
     * granted is true only when every requested permission was granted; the two sets carry the
     * per-permission split.
     */
    interface PermissionResultCallback {
        fun onPermissionResult(granted: Boolean, grantedPermissionSet: Set<*>?, restrictedPermissionSet: Set<*>?)
    }

    /**
     * Location counts as available only with coarse or fine permission and at least one provider
     * enabled; otherwise a dialog offers the settings screen, whose return re-runs the check. When
     * GPS is on but network location is off, the user chooses indoor or outdoor. Indoor shows a
     * second dialog that points to settings; outdoor uses GPS. When network location is on, the
     * network provider is used.
     */
    private fun checkLocationService() {
        val utils = AppUtils

        var hasPermission1 = utils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!hasPermission1) {
            hasPermission1 = utils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        }

        var networkEnabled = false
        var gpsEnabled = false
        var locationServiceEnabled = false
        if (hasPermission1) {
            val service = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            if (service != null) {
                networkEnabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER) // 네트워크 위치정보(wifi, 테이솔 정보 사용)
                gpsEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER) // GPS 위치정보

                locationServiceEnabled = (networkEnabled || gpsEnabled)
            }
        }

        val olLocationSetting: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val locationSettingsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                launchRequest(REQUEST_LOCATION_SERVICE, locationSettingsIntent)
            }
        }

        if (!locationServiceEnabled) {
            AlertDialog.Builder(this)
                .setTitle(R.string.loc_service__title_location_service)
                .setMessage(R.string.loc_service__msg_turn_on_service)
                .setPositiveButton(R.string.etc__setting, olLocationSetting)
                .setNegativeButton(R.string.etc__cancel, null)
                .setOnCancelListener(null)
                .create()
                .show()
        } else {
            // 네트워크 위치정보가 꺼져 있으면 실내/실외 여부를 묻는다
            if (!networkEnabled) {
                val listener2 = DialogInterface.OnClickListener { dialog, which ->
                    AlertDialog.Builder(this@WebViewActivity)
                        .setMessage(R.string.loc_service__msg_unavailable_indoor_gps)
                        .setPositiveButton(R.string.etc__setting, olLocationSetting)
                        .setNegativeButton(R.string.etc__cancel, null)
                        .setOnCancelListener(null)
                        .create()
                        .show()
                }

                AlertDialog.Builder(this)
                    .setMessage(R.string.loc_service__ask_indoor_or_outdoor)
                    .setPositiveButton(R.string.loc_service__btn_indoor, listener2)
                    .setNegativeButton(R.string.loc_service__btn_outdoor, DialogInterface.OnClickListener { dialog, which ->
                        val providerInfo = LocationManager.GPS_PROVIDER
                        requestLocationUpdates(providerInfo)
                    })
                    .create()
                    .show()
            } else {
                val providerInfo = LocationManager.NETWORK_PROVIDER
                requestLocationUpdates(providerInfo)
            }
        }
    }

    /**
     * Asks for fine and coarse location together, and moves on to the provider check only when
     * both are granted.
     */
    fun requestLocationPermission() {
        val permArray = arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        this.checkPermissions(permArray, object : PermissionResultCallback {
            override fun onPermissionResult(granted: Boolean, grantedPermissionSet: Set<*>?, restrictedPermissionSet: Set<*>?) {
                if (granted) {
                    checkLocationService()
                }
            }
        })
    }

    /**
     * Keeps the checker in a field so that isResumedForPermission and isPausedForPermission can
     * recognise lifecycle calls caused by its dialog. The field is cleared when the check
     * finishes, and a second call replaces a pending checker.
     */
    fun checkPermissions(permissions: Array<String>, permListener: PermissionResultCallback) {
        this.permissionChecker = PermissionDialogFactory.createPermissionDialog(this, permissions, object : PermissionChecker.PermissionCallback {
            override fun onCheckFinished(allPermissionsGranted: Boolean, grantedPermissionSet: Set<String>, restrictedPermissionSet: Set<String>) {
                permissionChecker = null

                permListener.onPermissionResult(allPermissionsGranted, grantedPermissionSet, restrictedPermissionSet)
            }
        })
        this.permissionChecker?.check2()
    }

    /**
     * From Android 13, no WRITE_EXTERNAL_STORAGE request is made; on older versions a denial ends
     * the call silently.
     */
    fun downloadFile(downloadUrl: String) {
        if (DeviceFeatures.instance.isAndroid13OrLaterAlt()) {
            this.startDownload(downloadUrl)
        } else {
            val permArray = arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            this.checkPermissions(permArray, object : PermissionResultCallback {
                override fun onPermissionResult(granted: Boolean, grantedPermissionSet: Set<*>?, restrictedPermissionSet: Set<*>?) {
                    if (!granted) {
                        return
                    }
                    startDownload(downloadUrl)
                }
            })
        }
    }

    /**
     * Showing always replaces any existing dialog with a new ProgressDialog.show
     * (non-indeterminate, with the given cancelability). Hiding dismisses without the finishing
     * and showing checks of dismissProgress. msgResId is read only when showing, so hide calls
     * pass 0.
     */
    protected fun toggleProgress(shown: Boolean, msgResId: Int, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) {
        if (shown) {
            this.progressDialog?.dismiss()
            this.progressDialog = null

            val msg: String = resources.getString(msgResId)
            this.progressDialog = ProgressDialog.show(this, null, msg, false, cancelable, cancelListener)
        } else {
            this.progressDialog?.dismiss()
            this.progressDialog = null
        }
    }

    /**
     * Builds a horizontal dialog whose progress updateDownloadProgress sets as a percentage. An
     * empty msg leaves the message unset.
     */
    protected fun showProgressDialog(msg: String, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener) {
        if (this.progressDialog != null) {
            this.dismissProgress()
        }

        this.progressDialog = ProgressDialog(this)
        this.progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)

        if (!TextUtils.isEmpty(msg)) {
            this.progressDialog?.setMessage(msg)
        }

        this.progressDialog?.setCancelable(cancelable)
        this.progressDialog?.setOnCancelListener(cancelListener)

        this.progressDialog?.show()
    }

    /**
     * Uses the same page check as selectShopCallback and registerLaunchers; on any other page it
     * returns without launching.
     */
    fun openSelectShop() {
        if (this._webPageInstance.pageType != AppConstants.Screen.MemberModify &&
            this._webPageInstance.pageType != AppConstants.Screen.MemberJoin &&
            this._webPageInstance.pageType != AppConstants.Screen.SimpleSignUp) {
            return
        }

        val intent = Intent(this, SelectShopActivity::class.java)
        launchRequest(REQUEST_SELECT_SHOP, intent)
    }

    /**
     * Ignored while an earlier push-token task is still running. On OK, the page is told to start
     * deactivation, and userId and mbNo are captured before logout and clearing the id. The token
     * is then deleted on the parallel executor, and the completion dialog waits for both sides.
     */
    fun confirmDeactivate() {
        if (deactivateTask != null && deactivateTask!!.status != AsyncTask.Status.FINISHED) {
            SyLog.info("deactivateTask is running.")
            return
        }

        val userSession = UserSession.getInstance()

        val msgResId = if (userSession.isMemberPro) R.string.member_deactivate_account__msg_check_deactivate_hp_cert_member else R.string.member_deactivate_account__msg_check_deactivate
        AlertDialog.Builder(this).setMessage(msgResId)
            .setNegativeButton(R.string.etc__cancel, null)
            .setPositiveButton(R.string.etc__ok) { dialog, which ->
                this.toggleProgress(true, R.string.member_deactivate_account__msg_deactivating, false, null)
                deactivateFinished = false

                this._wvMain.loadUrl("javascript:startDeactivateAccount()")

                val userId: String? = userSession.userIdOrEmpty
                val mbNo: Long = userSession.getMbNo()

                userSession.logout(false)
                userSession.setUserId("")
                userSession.saveUserData()

                deactivateTask = PushTokenDeleteTask(userId!!, mbNo)
                deactivateTask!!.setListener(deactivateCallback)
                deactivateTask!!.executeParallel()
            }
            .create().show()
    }

    /**
     * Runs whatever apiCode is. It clears the task so the dialog check can pass, then shows the
     * dialog only if the page side has also finished.
     */
    private val deactivateCallback: TaskCallback = object : TaskCallback {
        override fun onTaskFinished(task: AsyncTask<*, *, *>?, apiCode: Int) {
            deactivateTask = null
            showDeactivateCompleteDialog()
        }
    }

    protected fun onDeactivateComplete() {
        deactivateFinished = true
        showDeactivateCompleteDialog()
    }

    /**
     * For example, if the token task finishes first, deactivateFinished is still false and this
     * returns. The later onDeactivateComplete call then shows the dialog. OK restarts the app with
     * RestartType.EXIT into ExitAppCompatActivity.
     */
    private fun showDeactivateCompleteDialog() {
        if (!deactivateFinished) {
            SyLog.debug("server deactivating is not completed.")
            return
        }
        if (deactivateTask != null && deactivateTask!!.status != AsyncTask.Status.FINISHED) {
            SyLog.debug("deactivateTask is running.")
            return
        }

        this.toggleProgress(false, 0, false, null)

        val builder = AlertDialog.Builder(this)

        var strRaw = getString(R.string.member_deactivate_account__msg_format_finish_deactivate)
        // The format string receives the app name as its argument.
        val str = String.format(strRaw, this.getString(R.string.solrerio_app__name))
        builder.setMessage(str).setPositiveButton(R.string.etc__ok) { dialog, which ->
            MyApplication.instance.restartApp(BaseApplication.RestartType.EXIT, ExitAppCompatActivity::class, null)
        }.create().show()
    }

    /**
     * Ignored while a delete task is running. On OK, shows a non-cancelable progress dialog and
     * deletes the video with the session access token on the parallel executor.
     */
    fun confirmDeleteVideo(videoIdx: Long) {
        if (videoDeleteTask != null && videoDeleteTask!!.status != AsyncTask.Status.FINISHED) {
            SyLog.info("deleteMySwingVideoTask is running.")
            return
        }

        AlertDialog.Builder(this)
            .setMessage(R.string.video__msg_whether_to_delete_my_swing_video)
            .setNegativeButton(R.string.etc__cancel, null)
            .setPositiveButton(R.string.etc__ok) { dialog, which ->
                this.toggleProgress(true, R.string.video__msg_delete_video_progress, false, null)

                val userSession = UserSession.getInstance()
                val accessToken = userSession.getAccessToken()

                videoDeleteTask = VideoDeleteTask(accessToken!!, videoIdx, deleteVideoCallback)
                videoDeleteTask!!.executeParallel()
            }
            .create().show()
    }

    /**
     * apiCode 1 is the only success: after OK, the previous page on the web stack is reloaded and
     * this activity finishes. Every other code shows the failure dialog.
     */
    private val deleteVideoCallback: TaskCallback = object : TaskCallback {
        override fun onTaskFinished(task: AsyncTask<*, *, *>?, apiCode: Int) {
            videoDeleteTask = null
            toggleProgress(false, 0, false, null)

            if (apiCode == 1) {
                UiHelper.showResDialog(this@WebViewActivity,
                    R.string.video__msg_complete_delete_my_swing_video, R.string.etc__ok,
                    DialogInterface.OnClickListener { dialog, which ->
                        WebManager.WebStack.reloadPreviousWeb(this@WebViewActivity)
                        this@WebViewActivity.finish()
                    })
            } else {
                UiHelper.showResDialog(this@WebViewActivity,
                    R.string.video__msg_fail_delete_my_swing_video, R.string.etc__ok, null)
            }
        }
    }

    /**
     * Applies only to ViewMyFavoriteShop and ClubChamp. It switches to a custom action bar and
     * adds a text button at its end. For example, at density 2.0, margin is 20 px and smallMargin
     * is 12 px.
     */
    private fun addFavoriteShopButton() {
        val enabled = arrayOf<AppConstants.Screen>(
            AppConstants.Screen.ViewMyFavoriteShop,
            AppConstants.Screen.ClubChamp
        ).contains(this.pageType)
        if (!enabled) {
            return
        }

        this.setTopUiStyle(UiStyleActivity.TopUiStyle.ActionBarCustom)
        this.setBackArrow(true)

        val scaleFactor = resources.displayMetrics.density

        val btn = AppCompatTextView(this)
        btn.setId(R.id.favorite_shop__btn_replace)

        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)

        val margin = (10 * scaleFactor).toInt()
        val smallMargin = (2 * 3 * scaleFactor).toInt()

        layoutParams.setMargins(margin, smallMargin, smallMargin,  smallMargin)
        btn.setLayoutParams(layoutParams)

        btn.setPadding(margin, margin, margin, margin)
        btn.setGravity(Gravity.CENTER)
        btn.setBackgroundResource(R.drawable.common__top_title_default_btn)
        btn.setSingleLine(true)
        btn.setTextColor(ColorResolver.getColor3(this, R.color.def_black))
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        btn.setText(R.string.shop__btn_replace_favorite_shop)

        // If the custom view is not a RelativeLayout, the button is never added and a warning is
        // logged.
        var actionBar: RelativeLayout? = null
        val ab = getCustomView()
        if (ab is RelativeLayout) {
            actionBar = ab
        }
        actionBar?.addView(btn)

        if (actionBar == null) {
            SyLog.warn("actionBarBackground is invalid : " + getCustomView())
        }

        // 액션바 타이틀도 왼쪽정렬이 가능한 형태로 수정
        val titleView: View? = getTitleView()
        // The title is re-anchored to sit between the start edge and the button. This cast
        // requires the title's layout params to be RelativeLayout params.
        if (titleView != null) {
            val lp = titleView.getLayoutParams() as RelativeLayout.LayoutParams
            lp.addRule(RelativeLayout.ALIGN_PARENT_START)
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            lp.addRule(RelativeLayout.START_OF, btn.getId())
            titleView.setLayoutParams(lp)
        }

        // Opens a new instance of this activity for SetMyFavoriteShop, keeping the same root page
        // type.
        btn.setOnClickListener(View.OnClickListener { v: View? ->
            val myFavoriteShopIntent = Intent(this, WebViewActivity::class.java)
            myFavoriteShopIntent.putExtra("rootWebPageType", rootPageType)
            myFavoriteShopIntent.putExtra("webPageType", AppConstants.Screen.SetMyFavoriteShop)
            startActivity(myFavoriteShopIntent)
        })
    }

    /**
     * Runs only while pageType is still None, so it fills the fields once. Defaults when extras
     * are missing: page EtcWeb, root equal to the page, previous root None, empty strings,
     * isSuffixUrl true and timeout 0. It must run before anything reads _webPageInstance.
     */
    private fun setupStartIntent() {
        if (pageType != AppConstants.Screen.None) {
            return
        }

        val intent = getIntent()

        var serializable = intent.getSerializableExtra("webPageType") as AppConstants.Screen?
        this.pageType = if (serializable != null) serializable else AppConstants.Screen.EtcWeb

        serializable = intent.getSerializableExtra("rootWebPageType") as AppConstants.Screen?
        this.rootPageType = if (serializable != null) serializable else pageType

        serializable = intent.getSerializableExtra("prevRootWebPageType") as AppConstants.Screen?
        this.prevRootPageType = if (serializable != null) serializable else AppConstants.Screen.None

        var strVal = intent.getStringExtra("urlString")
        this.urlString = if (strVal != null) strVal else ""

        strVal = intent.getStringExtra("title")
        this.pageTitle = if (strVal != null) strVal else ""

        strVal = intent.getStringExtra("postParam")
        this.postParam = if (strVal != null) strVal else ""

        this.isSuffixUrl = intent.getBooleanExtra("isSuffixUrl", true)
        this.parentLoadTimeout = intent.getLongExtra("parentLoadTimeout", 0)

        SyLog.debug("rootType:" + this.rootPageType + ", currType:" + this.pageType + ", urlString:" + this.urlString)

        this._webPageInstance = WebPageLoader(this.pageType, this.pageTitle, this.isSuffixUrl, this.urlString, this.postParam)
    }

    protected fun showProgressBackground() {
        val rootView: View = findViewById(R.id.webview__vg_progress_background)
        rootView.visibility = View.VISIBLE
    }

    protected fun hideProgressBackground() {
        val rootView: View = findViewById(R.id.webview__vg_progress_background)
        rootView.visibility = View.GONE
    }

    /**
     * Needs _webPageInstance already built. With AppConfig.netLog, the log panel is shown and
     * page-start and error URLs are appended, skipping null ones. Otherwise the panel is hidden
     * and the listener is cleared.
     */
    protected fun initLogViews() {
        this._svLog = findViewById(R.id.webview__sv_log_container)
        this._tvLog = findViewById(R.id.webview__tv_log)
        this._tvLog.text = ""

        val client: AppWebViewClient? = this._webPageInstance.webClient

        // Log용 웹뷰 델리게이트 로직 추가
        if (AppConfig.netLog) {
            this._svLog.visibility = View.VISIBLE

            client?.setUrlListener(object : AppWebViewClient.PageUrlListener {
                override fun onStarted(url: String?) {
                    if (url == null) {
                        return
                    }

                    appendLog("onPageStarted:$url")
                }

                override fun onError(failUrl: String?) {
                    if (failUrl == null) {
                        return
                    }

                    appendLog("onReceivedError:$failUrl")
                }
            })
        } else {
            this._svLog.visibility = View.GONE
            client?.setUrlListener(null)
        }
    }

    /**
     * Produces entries such as "[14:03:07]onPageStarted:...". The scroll is posted so it runs
     * after the appended text is laid out.
     */
    protected fun appendLog(prLog: String) {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val timeStamp = sdf.format(Date())
        val log = "[$timeStamp]$prLog\n"

        SyLog.debug(log)

        this._tvLog.append(log)
        this._svLog.post(Runnable { this._svLog.fullScroll(View.FOCUS_DOWN) })
    }

    /**
     * Login and location callbacks are always registered. The shop callback is registered only on
     * member pages, and the video callback only on MyVideos.
     */
    private fun registerLaunchers() {
        this.registerLaunchCallback(REQUEST_LOGIN, this.loginResultCallback)
        this.registerLaunchCallback(REQUEST_LOCATION_SERVICE, this.locationResultCallback)
        if (this._webPageInstance.pageType == AppConstants.Screen.MemberModify || this._webPageInstance.pageType == AppConstants.Screen.MemberJoin || this._webPageInstance.pageType == AppConstants.Screen.SimpleSignUp) {
            this.registerLaunchCallback(REQUEST_SELECT_SHOP, this.selectShopCallback)
        } else if (this._webPageInstance.pageType == AppConstants.Screen.MyVideos) {
            this.registerLaunchCallback(REQUEST_SELECT_VIDEO, this.videoPickCallback)
        }
    }

    /**
     * The order matters. A pending web-stack reload blanks the page and finishes; the WebView is
     * resumed first so that load runs. A resume caused by a permission dialog stops here. A page
     * needing auth without valid data redirects to login once. After that comes the first load or
     * an optional reload, then cookie sync and resuming the WebView. The reload timer starts only
     * for ViewMyFavoriteShop with no login pending.
     */
    override fun onResumeSetup() {
        if (WebManager.WebStack.consumeReload()) {
            this._wvMain.onResume()
            this._wvMain.loadUrl("about:blank")

            this.finish()
            return
        }

        if (this.isResumedForPermission) {
            return
        }

        val userSession = UserSession.getInstance()
        if (this._webPageInstance.requiresAuth() && !userSession.isUserDataValid && !loginRequested) {
            Toast.makeText(this, R.string.login__msg_login_need_service, Toast.LENGTH_LONG).show()
            this.redirectToLogin()
            return
        }

        if (needsInitialLoad) {
            if (this._webPageInstance.pageType == AppConstants.Screen.BookingList && AppConfig.debugParam.length > 0) {
                // 테스트 서버입니다.
                Toast.makeText(this, "테스트 서버", Toast.LENGTH_LONG).show()
            }
            this._webPageInstance.load()
            needsInitialLoad = false
        } else {
            if (this.needsReload) {
                this.reloadPage()
                this.needsReload = false
            }
        }

        if (!DeviceFeatures.instance.hasCompatSupport()) {
            CookieSyncManager.getInstance().startSync()
        }

        this._wvMain.onResume()

        if (loginRequested) {
            return
        }

        if (this.pageType == AppConstants.Screen.ViewMyFavoriteShop) {
            this.setupReloadTimer(true)
        }
    }

    /**
     * Forces a full load on the next resume and marks login as pending before launching the login
     * screen.
     */
    protected fun redirectToLogin() {
        needsInitialLoad = true
        loginRequested = true

        val intent = Intent(this, LoginActivity::class.java)
        launchRequest(REQUEST_LOGIN, intent)
    }

    /**
     * setupStartIntent runs before setContentView and before everything else that uses
     * _webPageInstance. addFavoriteShopButton runs after the layout is set. The bridge is
     * attached, and the title falls back to the intent title when the loader's is empty.
     * initLogViews needs the loader's web client. The activity is pushed onto the web stack, which
     * onDestroy pops, and the launchers are registered last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        needsInitialLoad = true
        loginRequested = false

        this.setupStartIntent()
        this.setContentView(R.layout.webview__layout)

        this.addFavoriteShopButton()


        this._wvMain = findViewById(R.id.webview__wv_main)

        // WebView 기본 설정값
        WebManager.applyWebSettings(this._wvMain)

        val jsInterface = WebBridge(this.pageType, this._webPageInstance.title, this, this._wvMain)
        this._webPageInstance.attach(this, this._wvMain, jsInterface)
        if (parentLoadTimeout > 0) {
            this._webPageInstance.setLoadTimeout(parentLoadTimeout)
        }

        val title = this._webPageInstance.title
        if (TextUtils.isEmpty(title)) {
            this.setTitleText(pageTitle)
        } else {
            this.setTitleText(title)
        }

        this.initLogViews()

        WebManager.WebStack.push(this)

        // custom dialog 처리를 위한 처리
        this._wvMain.setWebChromeClient(JsDialogChromeClient(WeakReference(this)))

        this.registerLaunchers()
    }

    override fun onDestroy() {
        super.onDestroy()

        WebManager.WebStack.pop(this)
    }

    /**
     * Location updates stop on every pause. If a permission dialog caused the pause, the method
     * returns early, so the WebView, tasks and progress dialog are kept. Otherwise it pauses
     * cookie sync and the WebView and cancels the delete task and every running task.
     */
    override fun onPause() {
        super.onPause()

        this.stopLocationUpdates()

        if (!loginRequested) {
            if (this.pageType == AppConstants.Screen.ViewMyFavoriteShop) {
                this.setupReloadTimer(false)
            }
        }

        if (this.isPausedForPermission) {
            return
        }

        if (!DeviceFeatures.instance.hasCompatSupport()) {
            CookieSyncManager.getInstance().stopSync()
        }

        this._wvMain.onPause()

        if (videoDeleteTask != null) {
            videoDeleteTask?.cancel(true)
            videoDeleteTask = null
        }

        for (task: ExecutorTask<*, *, *> in runningTasks) {
            task.cancel(true)
        }
        runningTasks.clear()

        if (dismissProgressOnPause) {
            this.dismissProgress()
        }
    }

    /**
     * Delegates to the pending permission checker; it is false when there is none.
     */
    protected val isResumedForPermission: Boolean
        get() {
            if (permissionChecker != null) {
                return permissionChecker!!.checkOnResume2()
            }
            return false
        }

    protected val isPausedForPermission: Boolean
        get() {
            if (permissionChecker != null) {
                return permissionChecker!!.checkOnPause2()
            }
            return false
        }

    /**
     * The WebView's history is saved into the same bundle and restored from it below.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        this._wvMain.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        this._wvMain.restoreState(savedInstanceState)
    }

    /**
     * Back goes through finish(), so it can also route to the next intent instead of just closing.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        this.finish()
    }

    /**
     * Acts only while a login is pending. With valid user data, it clears the flag and forces a
     * full load on resume. Without it, the flag stays set, so onResumeSetup does not redirect
     * again.
     */
    override fun onRestart() {
        super.onRestart()

        if (!loginRequested) {
            return
        }

        val userSession = UserSession.getInstance()
        if (userSession.isUserDataValid) {
            loginRequested = false
            needsInitialLoad = true
        }
    }

    /**
     * Returns without clearing the field while the activity is finishing or when the dialog is not
     * showing; only a visible dialog is dismissed and dropped.
     */
    protected fun dismissProgress() {
        if (this.progressDialog == null) {
            return
        }

        if (this.isFinishing) {
            return
        }

        if (this.progressDialog != null) {
            if (!this.progressDialog!!.isShowing) {
                return
            }
        }

        this.progressDialog!!.dismiss()
        this.progressDialog = null
    }

    /**
     * Sets the percentage only on a dialog that is showing; otherwise the value is dropped.
     */
    protected fun updateDownloadProgress(progressRate: Int) {
        if (this.progressDialog != null) {
            if (this.progressDialog!!.isShowing) {
                this.progressDialog!!.progress = progressRate
            }
        }
    }

    /**
     * Always hides the progress dialog. The listener is removed only when a location permission is
     * held.
     */
    fun stopLocationUpdates() {
        this.toggleProgress(false, 0, false, null)

        val utils = AppUtils
        if (utils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
            utils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            val service = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            if (service != null) {
                service.removeUpdates(locationListener)
            }
        }
    }

    /**
     * A null location shows the failure toast. Otherwise latitude and longitude are formatted to
     * eight decimals in Locale.US, for example 37.5665 becomes "37.56650000". Each is encrypted
     * with the "Default" cipher, with exceptions caught and printed. Only when both results are
     * non-empty is onGps called with them. Updates are stopped at the end in every case.
     */
    protected fun showLocation(loc: Location?) {
        if (loc == null) {
            Toast.makeText(this, R.string.member__msg_fail_check_my_location, Toast.LENGTH_LONG).show()
        } else {
            val locale = Locale.US
            val latStr = String.format(locale, "%.8f", loc.latitude)
            val lngStr = String.format(locale, "%.8f", loc.longitude)
            SyLog.debug("my location:$latStr, $lngStr")

            var encryptedLat: String? = null
            var encryptedLng: String? = null
            try {
                val appConfig = AppConfig

                val cipher = appConfig.getCipher("Default")
                encryptedLat = cipher?.encrypt(latStr)

                val cipher2 = appConfig.getCipher("Default")
                encryptedLng = cipher2?.encrypt(lngStr)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (encryptedLat.isNullOrEmpty() || encryptedLng.isNullOrEmpty()) {
                SyLog.error("empty param")
            } else {
                val jsFunc: String = String.format("javascript:onGps('%s', '%s')", encryptedLat, encryptedLng)
                SyLog.debugWithTag("OK_web", "jsFunc:$jsFunc")
                this._wvMain.loadUrl(jsFunc)
            }
        }

        this.stopLocationUpdates()
    }
}
