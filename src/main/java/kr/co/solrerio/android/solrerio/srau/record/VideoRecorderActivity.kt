/*
 * Records video from the camera into a full-screen preview and can upload the finished clip or
 * pick an existing one. Surface creation starts a camera-permission request; once it is granted,
 * the SwingVideoRecorder opens the camera and the preview is sized to the container. The record
 * button asks for audio (and storage, before Android 13) permission and toggles recording, while
 * recordListener drives the elapsed-time label and, when auto-upload is on, hands the clip to
 * MyVideoUploader. Grid, upload and brightness choices come from the settings dialog; the grid and
 * upload choices persist in shared preferences. The pending PermissionChecker is kept in
 * permissionRequest so onResume and onPause can defer to it while its dialog is showing.
 */
package kr.co.solrerio.android.solrerio.srau.record

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AlertDialog
import app.base.BaseActivity
import app.base2.UiStyleActivity.TopUiStyle
import app.core.DeviceFeatures
import app.core.SyLog
import app.core.UiHelper
import app.geometry.Size2
import app.media.VideoUploadHelper
import app.progress.MyVideoUploader
import app.util.DeviceHelper
import app.util.PermissionChecker
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.srau.picker.SwingVideoPickerActivity
import app.common.PermissionDialogFactory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VideoRecorderActivity : BaseActivity() {

    /**
     * Receives the result of the media picker launched with the same request code registered in
     * onCreate; the activity closes only when VideoUploadHelper reports that it handled the picked
     * video.
     */
    private val resultCallback = ActivityResultCallback<ActivityResult> {
        if (VideoUploadHelper.onPickedVideoResult(this, it.resultCode, it.data)) finish()
    }

    override fun defaultUiStyle(): TopUiStyle {
        return TopUiStyle.FullScreen
    }

    override fun onResumeSetup() {
        // While a permission check is in flight and reports true here, the button layout refresh
        // is skipped for this resume.
        if (permissionRequest?.checkOnResume2() == true) return

        updateButtonLayout()
    }

    public override fun onBackPressed() {
        // Back is ignored during recording, which also covers the close button because its click
        // handler routes through this method.
        if (recordController?.isRecording == true) return

        super.onBackPressed()
    }

    fun onClickCameraSettings(@Suppress("UNUSED_PARAMETER") view: View?) {
        if (!DeviceHelper.checkCameraAvailable(this, R.string.etc__msg_not_support_camera)) return

        // Settings need an opened camera because sizes, exposure range and brightness are all read
        // from the controller below.
        if (!recordController!!.hasCameraPermission() ||
                !recordController!!.isCameraOpened) {
            UiHelper.showResToast(this, R.string.srau__msg_cannot_use_camera)
            return
        }

        if (recordController!!.isRecording)
            return

        val listener = object : CameraSettingsDialogFragment.CameraSettingsListener {
            override fun onVideoSizeSelected(videoSize: Camera.Size) {
                // Stops early without changing the recorder when no size arrives.
                if (videoSize == null) {
                    SyLog.debug("videoSize is empty.")
                    return
                }

                if (!recordController!!.hasCameraPermission()) {
                    SyLog.debug("camera permission is not granted.")
                    return
                }

                // After the size changes, the surface is refit to the container using the
                // controller's preview size.
                recordController!!.videoSize = Size2(videoSize.width, videoSize.height)

                updatePreviewLayout()
            }

            override fun onAutoUploadSelected(enabled: Boolean) {
                uploadAfterRecording = enabled
                // The choice is saved so onCreate restores it on the next launch and the first-use
                // upload dialog is not shown again.
                getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().run {
                    putBoolean(PREF_KEY_UPLOAD_OPTION, uploadAfterRecording)
                    apply()
                }
            }

            override fun onBrightnessSelected(brightness: Int) {
                if (!recordController!!.hasCameraPermission()) {
                    SyLog.debug("camera permission is not granted.")
                    return
                }

                recordController!!.brightness = brightness
            }

            override fun onGuideLineToggled(enabled: Boolean) {
                showGuideLine = enabled
                // Saved under the grid key read in onCreate, where the default is true when
                // nothing is stored.
                getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().run {
                    putBoolean(PREF_KEY_SHOW_GRID_OVERLAY, showGuideLine)
                    apply()
                }

                previewOverlay.setGridVisible(showGuideLine)
            }
        }

        // These values are a snapshot taken when the dialog opens; later changes come back only
        // through the listener above.
        val sizes = recordController!!.sizePairs
        val currentSize = recordController!!.videoSize
        val minExposure = recordController!!.minExposure
        val maxExposure = recordController!!.maxExposure
        val brightness = recordController!!.brightness

        CameraSettingsDialogFragment.show(this, listener, sizes, currentSize, minExposure,
                maxExposure, brightness, showGuideLine, uploadAfterRecording)
    }

    fun onClickFiles(@Suppress("UNUSED_PARAMETER") view: View?) {
        // Below Android 10 the in-app picker is opened with no permission prompt; on 10 and later
        // the system picker is used after read access is granted, asking for READ_MEDIA_VIDEO on
        // 13+ and READ_EXTERNAL_STORAGE otherwise.
        if (!DeviceFeatures.instance.isAndroid10OrLaterAlt) {
            startActivity(Intent(this, SwingVideoPickerActivity::class.java))
        } else {
            val permissions = if (DeviceFeatures.instance.isAndroid13OrLaterAlt) {
                arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
            } else {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }

            val requestPermissions: PermissionChecker =
                PermissionDialogFactory.createPermissionDialog(this, permissions,
                    object : PermissionChecker.PermissionCallback {
                        override fun onCheckFinished(
                            isAllAllowed: Boolean, grantedPermissions: Set<String>,
                            deniedPermissions: Set<String>
                        ) {
                            // Clearing the reference ends the deferral in onResumeSetup and
                            // onPause.
                            permissionRequest = null
                            if (isAllAllowed) {
                                // The pick is filtered to mp4 videos in external media storage,
                                // and its result is delivered to resultCallback through request
                                // code 65446.
                                val intent = Intent(Intent.ACTION_PICK).apply {
                                    setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4")
                                }

                                launchRequest(65446, intent)
                            }
                        }
                    })

            permissionRequest = requestPermissions
            requestPermissions.check2()
        }
    }

    fun onClickStartRecording(@Suppress("UNUSED_PARAMETER") view: View?) {
        if (!DeviceHelper.checkCameraAvailable(this, R.string.etc__msg_not_support_camera)) return

        if (!recordController!!.hasCameraPermission() ||
                !recordController!!.isCameraOpened) {
            UiHelper.showResToast(this, R.string.srau__msg_cannot_use_camera)
            return
        }

        // A tap while recording acts as stop, so the same button both starts and ends a take.
        if (recordController!!.isRecording) {
            recordingTimeView.visibility = View.INVISIBLE
            recordController!!.stopRecording()
            return
        }

        // On Android 13 and later only the audio permission is requested; older versions also ask
        // for external storage read and write.
        val permissions = if (DeviceFeatures.instance.isAndroid13OrLaterAlt) {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        } else {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
            )
        }

        val requestPermissions: PermissionChecker = PermissionDialogFactory.createPermissionDialog(this, permissions,
                object : PermissionChecker.PermissionCallback {
                    override fun onCheckFinished(
                        isAllAllowed: Boolean, grantedPermissions: Set<String>,
                        deniedPermissions: Set<String>
                    ) {
                        permissionRequest = null
                        if (!isAllAllowed) return

                        // startRecording returning true means recording began and recordListener
                        // will report progress; on false a toast explains that recording could not
                        // start.
                        if (recordController!!.startRecording(
                                this@VideoRecorderActivity, recordListener)) return

                        UiHelper.showResToast(this@VideoRecorderActivity,
                                R.string.srau__msg_cannot_start_record)
                    }
                })

        permissionRequest = requestPermissions
        requestPermissions.check2()
    }

    fun onClickTest1(@Suppress("UNUSED_PARAMETER") view: View?) {

    }

    fun onClickTest2(@Suppress("UNUSED_PARAMETER") view: View?) {

    }

    fun onClickTest3(@Suppress("UNUSED_PARAMETER") view: View?) {

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateButtonLayout()
        recordController?.updateDisplayOrientation(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.srau__video_recorder_activity)

        previewContainer = findViewById(R.id.srau__vra__vg_preview_container)
        // The global layout listener fires on every layout pass, so the container size is compared
        // with the last stored size and the preview is refit only when it actually changes.
        previewContainer.viewTreeObserver.addOnGlobalLayoutListener {
            val w: Int = previewContainer.width
            val h: Int = previewContainer.height
            if (previewSize == null || previewSize!!.width != w || previewSize!!.height != h) {
                previewSize = Size2(w, h)
                updatePreviewLayout()
            }
        }

        previewSurface = findViewById(R.id.srau__vra__sv_preview)
        previewSurface.holder.apply {
            addCallback(surfaceCallback)
            // Push-buffer type is set on the holder before the camera draws into it.
            setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        }

        previewOverlay = findViewById(R.id.srau__vra__v_preview_overlay)
        recordingTimeView = findViewById(R.id.srau__vra__tv_record_time)
        cameraSettingsButton = findViewById(R.id.srau__vra__iv_camera_settings)
        filesButton = findViewById(R.id.srau__vra__iv_files)
        recordButton = findViewById(R.id.srau__vra__iv_start_recording)

        findViewById<View>(R.id.btn_svra_close).setOnClickListener { onBackPressed() }

        recordController = SwingVideoRecorder()
        getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).apply {
            showGuideLine = getBoolean(PREF_KEY_SHOW_GRID_OVERLAY, true)
            // The overlay stays hidden until the camera opens successfully in
            // requestCameraPermissionAndStartPreview.
            previewOverlay.visibility = View.INVISIBLE

            // contains tells a never-made upload choice apart from a saved false, which decides
            // whether the first-use dialog appears.
            uploadOptionSet = contains(PREF_KEY_UPLOAD_OPTION)
            uploadAfterRecording = getBoolean(PREF_KEY_UPLOAD_OPTION, false)
        }

        // Registering here pairs request code 65446 with resultCallback before onClickFiles can
        // launch the picker.
        registerLaunchCallback(65446, resultCallback)
    }

    override fun onPause() {
        super.onPause()

        // If the permission checker reports true, recording and upload continue untouched while
        // its dialog covers the activity.
        if (permissionRequest?.checkOnPause2() == true) return

        recordingTimeView.visibility = View.INVISIBLE
        // Leaving the screen ends any take in progress, which makes recordListener.onStop run with
        // the resulting path.
        recordController?.apply {
            if (isRecording) stopRecording()
        }

        // The uploader is reset and dropped so an upload started here does not outlive the pause.
        uploader?.reset()
        uploader = null
    }

    private fun showUploadOptionDialog() {
        // The dialog cannot be dismissed without a choice, so after either button uploadOptionSet
        // is true and the choice is saved.
        val dialog = AlertDialog.Builder(this)
                .setMessage(R.string.srau__msg_first_set_upload_option)
                .setCancelable(false)
                .setPositiveButton(R.string.etc__yes) { _, _ ->
                    uploadOptionSet = true
                    uploadAfterRecording = true
                    getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().run {
                        putBoolean(PREF_KEY_UPLOAD_OPTION, uploadAfterRecording)
                        apply()
                    }
                }
                .setNegativeButton(R.string.etc__no) { _, _ ->
                    uploadOptionSet = true
                    uploadAfterRecording = false
                    getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().run {
                        putBoolean(PREF_KEY_UPLOAD_OPTION, uploadAfterRecording)
                        apply()
                    }
                }
                .create()

        dialog.show()
    }

    private fun requestCameraPermissionAndStartPreview() {
        if (!DeviceHelper.checkCameraAvailable(this, R.string.etc__msg_not_support_camera)) return

        val checker: PermissionChecker = PermissionDialogFactory.createPermissionDialog(
            this, arrayOf(Manifest.permission.CAMERA),
            object : PermissionChecker.PermissionCallback {
                override fun onCheckFinished(
                    isAllAllowed: Boolean,
                    grantedPermissions: Set<String>,
                    deniedPermissions: Set<String>
                ) {
                    permissionRequest = null
                    // Short-circuit order matters: the camera is opened only after permission is
                    // granted, and the preview display is attached only to an opened camera; any
                    // failure shows the same toast.
                    if (!isAllAllowed ||
                            !recordController!!.openCamera() ||
                            !recordController!!.setPreviewDisplay(previewSurface.holder)) {
                        UiHelper.showResToast(
                            this@VideoRecorderActivity, R.string.srau__msg_cannot_use_camera)
                        return
                    }

                    previewOverlay.visibility = View.VISIBLE
                    previewOverlay.setGridVisible(showGuideLine)
                    // Orientation and layout are applied only now because the preview size is
                    // unknown until the camera is open.
                    recordController!!.updateDisplayOrientation(this@VideoRecorderActivity)

                    updatePreviewLayout()

                    // Asked once, on the first successful preview when no upload choice has been
                    // saved.
                    if (!uploadOptionSet) showUploadOptionDialog()
                }
            })

        permissionRequest = checker
        checker.check2()
    }

    private fun updatePreviewLayout() {
        // Nothing is resized until the camera is open and reports a preview size, and the
        // container has been measured.
        if (recordController?.isCameraOpened != true) return

        val size: Size2 = recordController!!.previewSize ?: return
        val containerWidth = previewContainer.width
        val containerHeight = previewContainer.height
        if (containerWidth * containerHeight == 0) return

        val previewWidth: Int
        val previewHeight: Int
        // Camera preview sizes are landscape, so in portrait width and height are swapped to match
        // the screen.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            previewWidth = size.height
            previewHeight = size.width
        } else {
            previewWidth = size.width
            previewHeight = size.height
        }
        if (previewWidth * previewHeight == 0) return

        val scaledWidth: Int
        val scaledHeight: Int
        // The preview is scaled to fit inside the container while keeping its aspect ratio.
        // Example in portrait with a 1280x720 preview, giving 720x1280: in a 1080x1800 container
        // 1280/720 = 1.778 beats 1800/1080 = 1.667, so height is 1800 and width is ceil(720 x
        // 1800/1280) = 1013; in a 1080x2000 container the else branch gives width 1080 and height
        // ceil(1280 x 1080/720) = 1920.
        if ((previewHeight.toFloat() / previewWidth) > (containerHeight.toFloat() / containerWidth)) {
            scaledWidth = Math.ceil(previewWidth.toDouble() * (containerHeight.toFloat() / previewHeight))
                .toInt()
            scaledHeight = containerHeight
        } else {
            scaledWidth = containerWidth
            scaledHeight = Math.ceil(previewHeight.toDouble() * (containerWidth.toFloat() / previewWidth))
                .toInt()
        }

        // The new size takes effect when the modified params are assigned back, which requests a
        // new layout.
        previewSurface.layoutParams = previewSurface.layoutParams.apply {
            width = scaledWidth
            height = scaledHeight
        }
    }

    private fun updateButtonLayout() {
        val orientation = resources.configuration.orientation
        // The safe cast yields null when the parent is not a RelativeLayout, in which case the
        // rules for that button are left unchanged.
        val recordButtonLayoutParams = (recordButton.layoutParams as? RelativeLayout.LayoutParams)
        val filesButtonLayoutParams =  (filesButton.layoutParams as? RelativeLayout.LayoutParams)

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            SyLog.debug("ORIENTATION_PORTRAIT")

            if (recordButtonLayoutParams != null) {
                // A rule value of 0 removes the rule and -1 (RelativeLayout.TRUE) sets it, so the
                // opposite orientation's rules are cleared before the new ones are added.
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0)
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1)
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1)
            }

            if (filesButtonLayoutParams != null) {
                filesButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
                filesButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1)
            }
        } else {
            SyLog.debug("ORIENTATION_LANDSCAPE")

            if (recordButtonLayoutParams != null) {
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0)
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1)
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1)
            }

            if (filesButtonLayoutParams != null) {
                filesButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
                filesButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1)
            }
        }
    }

    /**
     * The camera's lifetime follows the preview surface: it is opened after the surface is created
     * and released when the surface is destroyed.
     */
    private val surfaceCallback: SurfaceHolder.Callback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int,
                                    height: Int) {}

        override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
            requestCameraPermissionAndStartPreview()
        }

        override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
            recordController!!.release()
        }
    }

    private val recordListener: SwingVideoRecorder.RecordListener =
        object : SwingVideoRecorder.RecordListener {
            override fun onStart() {
                recordingTimeView.visibility = View.VISIBLE
                // Date(0) formats as a zero elapsed time before the first progress update arrives.
                recordingTimeView.text = SimpleDateFormat(TIME_FORMAT, Locale.US).format(Date(0))
            }

            override fun onStop(videoPath: String?) {
                recordingTimeView.visibility = View.INVISIBLE

                // A null or blank path means no usable file was produced, so the user gets a
                // failure message and nothing is uploaded.
                if (videoPath.isNullOrBlank()) {
                    UiHelper.showResToast(this@VideoRecorderActivity,
                            R.string.etc__msg_could_not_complete_task)
                    return
                }

                if (!uploadAfterRecording) {
                    UiHelper.showResToast(this@VideoRecorderActivity,
                            R.string.srau__msg_exit_record)
                    return
                }

                // Before Android 10 the path is a file path and is wrapped as a file URI; on 10
                // and later it is parsed as a URI string.
                val uri =
                    if (!DeviceFeatures.instance.isAndroid10OrLaterAlt){
                        Uri.fromFile(File(videoPath))
                    }else{
                        Uri.parse(videoPath)
                    }

                uploader = MyVideoUploader()
                uploader!!.startUpload(this@VideoRecorderActivity, arrayOf(uri),
                    object : MyVideoUploader.UploadListener {
                        override fun onFinished(success: Boolean) {
                            // Cleared on success or failure so onPause finds no uploader to reset.
                            uploader = null
                        }
                    })
            }

            override fun onProgress(t: Long) {
                // t is elapsed milliseconds shown as seconds.milliseconds; with only those fields,
                // 12345 shows as 12.345 and 75000 as 15.000.
                recordingTimeView.text = SimpleDateFormat(TIME_FORMAT, Locale.US).format(Date(t))
            }
        }

    /**
     * Holds the permission checker whose dialog is active; each callback sets it back to null when
     * the check finishes.
     */
    private var permissionRequest: PermissionChecker? = null

    private lateinit var previewContainer: ViewGroup

    private lateinit var previewSurface: SurfaceView

    private lateinit var previewOverlay: CameraPreviewOverlayView

    private lateinit var recordingTimeView: TextView // 녹화 진행 시간 표시.

    private lateinit var cameraSettingsButton: ImageView

    private lateinit var filesButton: ImageView

    private lateinit var recordButton: ImageView

    /**
     * Assigned in onCreate and used with !! afterwards; the null-safe calls cover the lifecycle
     * paths that run outside the button handlers.
     */
    private var recordController: SwingVideoRecorder? = null

    /**
     * Loaded from preferences in onCreate and applied to the overlay only once the camera preview
     * starts.
     */
    private var showGuideLine = false

    /**
     * Stores the container's last measured size, used only to detect a change in the layout
     * listener.
     */
    private var previewSize: Size2? = null

    /**
     * True once an upload choice exists in preferences or has been made in the first-use dialog.
     */
    private var uploadOptionSet = false

    /**
     * When true, recordListener.onStop starts an upload of each finished clip.
     */
    private var uploadAfterRecording = false

    private var uploader: MyVideoUploader? = null

    companion object {

        /**
         * Preference file and keys shared by onCreate, the settings listener and the upload option
         * dialog.
         */
        private const val PREF_NAME = "PrefSwingVideoRecordOption"

        private const val PREF_KEY_SHOW_GRID_OVERLAY = "ShowGuideLine"

        private const val PREF_KEY_UPLOAD_OPTION = "UploadOptionAfterRecording"

        private const val TIME_FORMAT = "ss.SSS" // 녹화 진행 시간 초.밀리초 포맷.

    }

}
