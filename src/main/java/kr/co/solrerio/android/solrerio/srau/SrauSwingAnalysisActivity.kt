/*
 * Runs the swing analysis screen for a video handed over in the launching intent, adding a storage
 * permission gate and an upload button. Each resume that no permission check is handling starts a
 * new request for video read access: a grant plays the video, a denial finishes the activity. A
 * click pauses playback and starts at most one upload of the current video, and a pause drops any
 * running upload unless the permission checker reports that it handled the pause.
 */
package kr.co.solrerio.android.solrerio.srau

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.core.DeviceFeatures
import app.core.SyLog
import app.progress.MyVideoUploader
import app.util.PermissionChecker
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.swing_analysis.SwingAnalysisActivity
import app.common.PermissionDialogFactory

class SrauSwingAnalysisActivity : SwingAnalysisActivity() {
    private lateinit var _ivUpload: ImageView
    private lateinit var uploadProgress: ProgressBar
    private var permissionHelper: PermissionChecker? = null
    private var uploadRequest: MyVideoUploader? = null

    override fun onResumeSetup() {
        if (permissionHelper != null && permissionHelper!!.checkOnResume2()) {
            return
        }
        requestStoragePermission()
    }

    private fun requestStoragePermission() {
        permissionHelper = PermissionDialogFactory.createPermissionDialog(
            this,
            if (DeviceFeatures.instance.isAndroid13OrLaterAlt) arrayOf("android.permission.READ_MEDIA_VIDEO")
            else arrayOf("android.permission.READ_EXTERNAL_STORAGE"),
            object : PermissionChecker.PermissionCallback {
                override fun onCheckFinished(granted: Boolean, grantedPermissionSet: Set<String>, deniedPermissionSet: Set<String>) {
                    // Cleared before acting so the next resume starts a fresh request instead of
                    // deferring to this finished one.
                    permissionHelper = null
                    if (granted) {
                        playVideoFromIntent()
                    } else {
                        finish()
                    }
                }
            })
        permissionHelper!!.check2()
    }

    private fun uploadVideo() {
        _videoPlayPart.pausePlayback()
        // Playback is paused even when an upload is already running; the guard only prevents a
        // second upload.
        if (uploadRequest != null) {
            return
        }
        uploadRequest = MyVideoUploader()
        // videoUri is set only after permission is granted and the video starts, so a click before
        // that throws on the non-null assertion.
        uploadRequest!!.startUpload(this, arrayOf(videoUri!!), object : MyVideoUploader.UploadListener {
            override fun onFinished(result: Boolean) {
                // Cleared whatever the result, so the next click can start a new upload.
                uploadRequest = null
            }
        })
    }

    private fun onUploadClicked(view: View) {
        uploadVideo()
    }

    private fun playVideoFromIntent() {
        // The activity must be started with extras carrying this key; with no extras at all the
        // assertion throws.
        val value = intent.extras!!.getString("IekSrauVideoUri")
        SyLog.info("srau video play:$value")
        videoUri = Uri.parse(value)
        playVideo()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        _ivUpload = findViewById(R.id.srau__player__iv_upload_video)
        _ivUpload.setVisibility(View.VISIBLE)
        _ivUpload.setOnClickListener{ view: View ->
            onUploadClicked(view)
        }
        uploadProgress = findViewById(R.id.srau__pd_video_uploading)
    }

    override fun onPause() {
        super.onPause()
        // When the checker reports it handled the pause, a running upload is left untouched.
        if (permissionHelper != null && permissionHelper!!.checkOnPause2()) {
            return
        }
        if (uploadRequest != null) {
            uploadRequest!!.reset()
        }
        uploadRequest = null
    }

    companion object
}
