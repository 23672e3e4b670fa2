/*
 * Plays a remote swing video under a drawing overlay. On resume it asks for storage permission,
 * then loads the video: a non-empty file already in the cache is used, and otherwise the file is
 * downloaded behind a progress dialog while the oldest cached videos are removed to respect a
 * limit. A video that cannot be loaded shows a toast and closes the screen. The drawing toolbar
 * and the player's bottom controls are shown and hidden together, and they hide themselves after a
 * delay while playback runs outside shape mode. onPause cancels the dialog, the download and the
 * hide timer.
 */
package kr.co.solrerio.android.solrerio.ui.swing_analysis

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import app.base.BaseActivity
import app.base2.UiStyleActivity
import app.common.FileStore
import app.common.PermissionDialogFactory
import app.common.UriHelper
import app.core.DeviceFeatures
import app.core.UiHelper
import app.download.DownloadTask
import app.util.FileUtils
import app.util.PermissionChecker
import kr.co.solrerio.android.solrerio.R
import java.io.File
import java.io.FileFilter
import java.util.Arrays

open class SwingAnalysisActivity : BaseActivity() {
    /**
     * The stage moves to STAGE_WORK_AFTER_PERMISSION only after a grant. Later resumes then run
     * startVideoFlow instead of asking for permission again.
     */
    private var stage = STAGE_INITIAL
    /**
     * Holds a value while a permission dialog is pending. onResumeSetup and onPause give way to it
     * while it is set.
     */
    private var permissionRequest: PermissionChecker? = null
    private var downloadTask: DownloadTask? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Stays null until a cache hit or a download result sets it, so the first startVideoFlow goes
     * through loadVideo.
     */
    protected var videoUri: Uri? = DEFAULT_VIDEO_URI
    var handler = Handler()
        private set

    protected lateinit var _drawingPart: ShapeToolbar
    protected lateinit var _videoPlayPart: VideoPlayerController

    /**
     * Hides the controls only if playback is still running and shape mode is off when the timer
     * fires. removeCallbacks drops any copy of the task still queued.
     */
    private val refreshTask: Runnable = object : Runnable {
        override fun run() {
            if (!_drawingPart.isShapeMode() && _videoPlayPart.isPlaying) {
                setControlsVisible(false)
            }
            handler.removeCallbacks(this)
        }
    }

    private fun requestStoragePermission() {
        // On these versions no runtime request is made. The stage then stays STAGE_INITIAL, so
        // every resume takes this path again.
        if (DeviceFeatures.instance.isAndroid10OrLaterAlt) {
            this@SwingAnalysisActivity.startVideoFlow()
            return
        }
        val permissions = arrayOf<String>(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        permissionRequest = PermissionDialogFactory.createPermissionDialog(
            this,
            permissions, object : PermissionChecker.PermissionCallback {
                override fun onCheckFinished(
                    isGranted: Boolean,
                    grantedPermissionSet: Set<String>,
                    rejected: Set<String>
                ) {
                    // Cleared before acting on the result so resume and pause no longer give way
                    // to the dialog.
                    permissionRequest = null
                    if (isGranted) {
                        this@SwingAnalysisActivity.startVideoFlow()
                        stage = STAGE_WORK_AFTER_PERMISSION
                    } else {
                        finish()
                    }
                }
            }
        )
        permissionRequest!!.check2()
    }

    private val onDrawingListener: ShapeToolbar.ToolbarCallback = object : ShapeToolbar.ToolbarCallback {
        override val activity: Activity
            get() = this@SwingAnalysisActivity

        // Pauses playback so setControlsVisible does not schedule the auto-hide while the user is
        // drawing.
        override fun onDrawingChanged() {
            _videoPlayPart.pausePlayback()
            setControlsVisible(true)
        }

        override fun onDrawingCleared() {
            // Hides the controls when both parts are showing and shows them in every other case.
            setControlsVisible(!computeControlsAllowed())
        }
    }

    private val videoPlayListener: VideoPlayerController.OnReadyListener =
        object : VideoPlayerController.OnReadyListener {
            override fun onReadyToPlay() {
                _drawingPart.clearShapes()
                setControlsVisible(true)
            }
        }

    private fun isVideoFile(path: File?): Boolean {
        if (path!!.isDirectory()) return false
        val fileName = path.getName()
        // Only .mp4 and .MP4 count, so other files in the cache directory are neither counted nor
        // removed by the limit.
        return fileName.endsWith(".mp4") || fileName.endsWith(".MP4")
    }

    private fun downloadVideo(url: String, local: String) {
        val waitingMsg: String = getString(R.string.etc__msg_downloading)
        progressDialog = ProgressDialog(this)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog!!.setMessage(waitingMsg)
        progressDialog!!.setCancelable(false)
        // The download starts only once the dialog is showing, and any earlier task is cancelled
        // first. The dialog cannot be cancelled by the user.
        progressDialog!!.setOnShowListener(DialogInterface.OnShowListener {
            if (downloadTask != null) downloadTask!!.cancel(true)
            val outFile = Uri.fromFile(File(local))
            val activity = this@SwingAnalysisActivity
            val listener = object : DownloadTask.Listener {
                override fun onProgress(total: Int, sofar: Int) {
                    val progressDialog = activity.progressDialog
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // The progress is a percentage, for example 512 of 2048 gives 0.25*100 =
                        // 25.
                        val progress: Int = ((sofar.toFloat() / total) * 100).toInt()
                        progressDialog.setProgress(progress)
                    }
                }

                override fun onResult(task: DownloadTask?, status: Int, localUri: Uri?) {
                    val progressDialog = activity.progressDialog
                    if (progressDialog != null && progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    // Cleared so onPause does not try to dismiss it again.
                    activity.progressDialog = null
                    // Any status other than RC_SUCCESS shows the failure toast unless the screen is
                    // closing. Either way the result URI goes to playVideo, which closes the
                    // screen if it cannot load it.
                    if (status != DownloadTask.RC_SUCCESS && !activity.isFinishing) {
                        UiHelper.showResToast(activity, R.string.etc__msg_failed_download_file)
                    }
                    activity.downloadTask = null

                    // On failure the URI may be null. playVideo then shows a toast and closes the
                    // screen.
                    activity.videoUri = localUri
                    activity.playVideo()
                }
            }
            downloadTask = DownloadTask(url, outFile, listener)
            downloadTask!!.executeTask()
        })
        progressDialog!!.show()
    }

    private fun computeControlsAllowed(): Boolean {
        return _drawingPart.isDrawerVisible() && _videoPlayPart.isBottomControlVisible
    }

    /**
     * The drawer and the bottom controls always change together. The 5000 ms hide timer restarts
     * only while playback runs outside shape mode, and hiding cancels any pending timer.
     */
    private fun setControlsVisible(visible: Boolean) {
        _drawingPart.setDrawerVisible(visible)
        _videoPlayPart.setBottomControlVisible(visible)
        if (!_drawingPart.isShapeMode() && _videoPlayPart.isPlaying) {
            handler.removeCallbacks(refreshTask)
            if (visible) handler.postDelayed(refreshTask, AUTO_HIDE_DELAY_MILLIS.toLong())
        }
    }

    private fun startVideoFlow() {
        if (videoUri == null) loadVideo()
        else playVideo()
    }

    fun loadVideo() {
        val intent: Intent = getIntent()
        val bundle: Bundle? = intent.getExtras()
        // Without this extra, the screen shows a toast and closes.
        val remote: String? = bundle?.getString("SwingAnalysisVideoUrl")
        if (remote == null) {
            UiHelper.showResToast(this, R.string.swing_analysis__cant_play_video)
            finish()
            return
        }

        val cacheDir = FileStore.getSwingVideoPath()
        val dir = File(cacheDir)
        if (!dir.exists()) dir.mkdirs()
        val uri: Uri = Uri.parse(remote)
        val segments = uri.pathSegments
        // The cache file is named after the URL's last path segment, so a URL ending in
        // /clips/a.mp4 maps to a.mp4 in the cache directory.
        val fileName = segments[segments.size - 1]
        val local = cacheDir + File.separator + fileName

        val cache = File(local)
        // A non-empty cached file is played without downloading it. A zero-length file is treated
        // as incomplete and deleted.
        if (cache.exists() && cache.length() > 0) {
            videoUri = Uri.fromFile(cache)
            this@SwingAnalysisActivity.playVideo()
        } else {
            if (cache.length() == 0L) cache.delete()

            val list: Array<File>? = File(cacheDir).listFiles(object : FileFilter {
                override fun accept(file: File?): Boolean {
                    return isVideoFile(file)
                }
            })
            // keep the cache below the limit by removing the oldest videos
            if ((list != null) && (list.size >= MAX_VIDEO_FILES)) {
                Arrays.sort<File?>(list, ModifiedTimeComparator)
                // Removes enough of the oldest videos to leave room for one more. With 20 files,
                // 20-20+1 = 1 is removed, and with 23 files, 4 are removed.
                val removeCount = list.size - MAX_VIDEO_FILES + 1
                for (i in 0..<removeCount) {
                    if (list[i].exists()) list[i].delete()
                }
            }
            this@SwingAnalysisActivity.downloadVideo(remote, local)
        }
    }

    protected fun playVideo() {
        // The checks short-circuit, so the player only receives a URI that is non-null and that
        // UriHelper reports as loadable.
        val loaded: Boolean =
            videoUri != null && UriHelper.isLoadable(videoUri!!) && _videoPlayPart.loadVideo(videoUri!!)
        if (!loaded) {
            UiHelper.showResToast(this, R.string.swing_analysis__cant_play_video)
            finish()
        }
    }

    protected override fun defaultUiStyle(): UiStyleActivity.TopUiStyle {
        return UiStyleActivity.TopUiStyle.FullScreen
    }

    override fun onResumeSetup() {
        // A pending permission flow that handles the resume skips all the work below.
        if ((permissionRequest != null) && permissionRequest!!.checkOnResume2()) {
            return
        }
        if (stage == STAGE_INITIAL) {
            // Posts the request with a 1 ms delay, so it runs on a later pass of the message loop
            // and not inside onResumeSetup.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    this@SwingAnalysisActivity.requestStoragePermission()
                }
            }, 1.toLong())
        } else if (stage == STAGE_WORK_AFTER_PERMISSION) {
            startVideoFlow()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Drawn shapes are reset whenever the configuration changes.
        _drawingPart.reset()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.swing_analysis__activity)

        // tapping the background toggles the controls
        val backgroundView: View = findViewById<View>(R.id.iav_analysis__vg_background)
        backgroundView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val currentlyVisible: Boolean = computeControlsAllowed()
                setControlsVisible(!currentlyVisible)
            }
        })

        // initialize drawing functionality
        _drawingPart = ShapeToolbar(onDrawingListener)
        // Takes the saved state together with the ids of the toolbar container and the drawing
        // view.
        _drawingPart.init(
            savedInstanceState, R.id.swing_analysis__vg_top_drawing_control,
            R.id.swing_analysis__v_drawing
        )

        _videoPlayPart = VideoPlayerController(this, videoPlayListener)
        _videoPlayPart.bindViews(savedInstanceState)

        val btnClose: View = findViewById<View>(R.id.btn_savdc_close)
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        _videoPlayPart.release()
    }

    override fun onPause() {
        super.onPause()

        if ((permissionRequest != null) && permissionRequest!!.checkOnPause2()) return

        // A download cut short here leaves videoUri null, so the next resume in
        // STAGE_WORK_AFTER_PERMISSION calls loadVideo again.
        if ((progressDialog != null) && progressDialog!!.isShowing()) progressDialog!!.dismiss()
        progressDialog = null

        if (downloadTask != null) downloadTask!!.cancel(true)
        downloadTask = null

        handler.removeCallbacks(refreshTask)
        _drawingPart.dismissPopup()

        // Playback is paused and its position saved each time the screen pauses.
        _videoPlayPart.pauseAndSavePosition()
    }

    companion object {
        private const val STAGE_INITIAL = 0
        private const val STAGE_WORK_AFTER_PERMISSION = 1
        private val DEFAULT_VIDEO_URI: Uri? = null

        private const val MAX_VIDEO_FILES = 20
        private const val AUTO_HIDE_DELAY_MILLIS = 5000

        /**
         * True only when external storage is writable.
         */
        val isSupported: Boolean
            get() = (FileUtils.isExternalStorageWritable())
    }
}
