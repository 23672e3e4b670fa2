/*
 * Opens the camera through Camera.open(), pairs each video size with a preview size, and keeps the
 * preview size in step with videoSize. The expected order is openCamera, setPreviewDisplay and
 * updateDisplayOrientation, then startRecording and stopRecording, and release last.
 * startRecording hands the unlocked camera to a new MediaRecorder and posts a 100 ms ticker that
 * reports elapsed time. stopRecording reverses this: it stops the ticker, stops and releases the
 * recorder, closes the descriptor, relocks the camera and reports the output.
 */
package kr.co.solrerio.android.solrerio.srau.record

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.hardware.Camera
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Pair
import android.view.Surface
import android.view.SurfaceHolder
import app.common.FileStore
import app.core.DeviceFeatures
import app.core.SyLog
import app.geometry.Size2
import app.util.AppUtils
import kr.co.solrerio.android.solrerio.MyApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The back camera's preview and a MediaRecorder writing mp4: a file path before Android 10, a
 * MediaStore content uri (Movies/SolreRioSwingVideo) from Android 10 on.
 */
class SwingVideoRecorder {
    interface RecordListener {
        fun onStart()
        fun onStop(videoPath: String?)
        fun onProgress(t: Long)
    }

    private var camera: Camera? = null
    private var recorder: MediaRecorder? = null
    private var holder: SurfaceHolder? = null
    private var listener: RecordListener? = null
    private var output: String? = null
    private var outputUri: Uri? = null
    private var outputFd: ParcelFileDescriptor? = null
    private var orientation = 0
    private var startTime = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 100 ms until stopRecording removes it; t is milliseconds since
     * startTime.
     */
    private val ticker = object : Runnable {
        override fun run() {
            listener?.onProgress(SystemClock.elapsedRealtime() - startTime)
            handler.postDelayed(this, 100)
        }
    }

    /** Each supported video size paired with the preview size that shows it. */
    var sizePairs: MutableList<Pair<Camera.Size, *>>? = null
        private set
    var previewSize: Size2? = null
        private set
    /**
     * Every assignment re-runs applyPreviewSize. Before openCamera the camera is null, so the
     * value is only stored; openCamera keeps it if the camera supports it.
     */
    var videoSize: Size2? = null
        set(value) {
            field = value
            applyPreviewSize()
        }
    val isCameraOpened: Boolean get() = camera != null
    val isRecording: Boolean get() = recorder != null
    /**
     * Both bounds read 0 when no camera is open.
     */
    val minExposure: Int get() = camera?.parameters?.minExposureCompensation ?: 0
    val maxExposure: Int get() = camera?.parameters?.maxExposureCompensation ?: 0
    var brightness: Int
        get() = camera?.parameters?.exposureCompensation ?: 0
        set(value) {
            val c = camera ?: return
            // The parameters are read, changed and written back, because Camera only applies them
            // through setParameters.
            c.parameters = c.parameters.apply { exposureCompensation = value }
        }

    fun hasCameraPermission(): Boolean = AppUtils.hasPermission(MyApplication.getAppContext(), Manifest.permission.CAMERA)

    fun openCamera(): Boolean {
        if (camera == null) {
            camera = try { Camera.open() } catch (e: RuntimeException) { SyLog.error("camera open fail:$e"); null }
        }
        val params = camera?.parameters ?: return false
        val previews = params.supportedPreviewSizes
        // When supportedVideoSizes is null, the preview sizes double as video sizes. Ratios are
        // compared by cross-multiplying: video 1920x1080 and preview 1280x720 match because
        // 1280*1080 = 720*1920 = 1382400.
        val videos = params.supportedVideoSizes ?: previews
        // The preview with the video's aspect ratio, else the first one.
        sizePairs = videos.map { v ->
            Pair(v, previews.firstOrNull { it.width * v.height == it.height * v.width } ?: previews[0])
        }.toMutableList()
        val current = videoSize
        // An earlier videoSize is kept if a pair supports it; otherwise the first video size is
        // used. The setter already applies the preview in that case, so only the else branch calls
        // applyPreviewSize itself.
        if (current == null || sizePairs!!.none { it.first.width == current.width && it.first.height == current.height }) {
            val first = sizePairs!![0].first
            videoSize = Size2(first.width, first.height)
        } else applyPreviewSize()
        return true
    }

    private fun applyPreviewSize() {
        val c = camera ?: return
        val size = videoSize ?: return
        val pair = sizePairs?.firstOrNull { it.first.width == size.width && it.first.height == size.height } ?: return
        // The pair's second value is typed with a star projection, so it is cast back to
        // Camera.Size.
        val preview = pair.second as Camera.Size
        previewSize = Size2(preview.width, preview.height)
        // While recording, only previewSize is updated. The camera belongs to the recorder then,
        // so its parameters are left alone.
        if (isRecording) return
        c.stopPreview()
        c.parameters = c.parameters.apply { setPreviewSize(preview.width, preview.height) }
        // The preview restarts only once setPreviewDisplay has stored a holder.
        if (holder != null) c.startPreview()
    }

    fun setPreviewDisplay(surfaceHolder: SurfaceHolder): Boolean {
        val c = camera ?: return false
        return try {
            c.setPreviewDisplay(surfaceHolder)
            holder = surfaceHolder
            c.startPreview()
            true
        } catch (e: Exception) {
            SyLog.error("preview fail:$e")
            false
        }
    }

    fun updateDisplayOrientation(activity: Activity) {
        val c = camera ?: return
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(0, info)
        val degrees = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Adding 360 keeps the result non-negative. A sensor at 90 with rotation 0 gives 90; with
        // rotation 270 it gives (90-270+360)%360 = 180.
        orientation = (info.orientation - degrees + 360) % 360
        c.setDisplayOrientation(orientation)
    }

    fun startRecording(activity: Activity, recordListener: RecordListener): Boolean {
        val c = camera ?: return false
        val size = videoSize ?: return false
        if (isRecording) return false
        val name = "SwingVideo_" + SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()) + ".mp4"
        val r = MediaRecorder()
        try {
            // unlock lets MediaRecorder use the camera. The setters follow MediaRecorder's
            // required order: sources, then format, then encoders, size and output, then prepare
            // and start.
            c.unlock()
            r.setCamera(c)
            r.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            r.setVideoSource(MediaRecorder.VideoSource.CAMERA)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setVideoSize(size.width, size.height)
            r.setOrientationHint(orientation)
            holder?.let { r.setPreviewDisplay(it.surface) }
            if (DeviceFeatures.instance.isAndroid10OrLaterAlt()) {
                val values = ContentValues().apply {
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.DISPLAY_NAME, name)
                    put(MediaStore.Video.Media.RELATIVE_PATH, FileStore.videoDirRelative)
                }
                // The uri and descriptor are stored before prepare, so that if a later step
                // throws, discardOutput in the catch can close the descriptor and delete the new
                // MediaStore entry.
                val uri = activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
                outputUri = uri
                output = uri.toString()
                outputFd = activity.contentResolver.openFileDescriptor(uri, "w")!!
                r.setOutputFile(outputFd!!.fileDescriptor)
            } else {
                output = FileStore.getPublicSwingVideoDirPath() + File.separator + name
                r.setOutputFile(output)
            }
            r.prepare()
            r.start()
        } catch (e: Exception) {
            SyLog.error("record start fail:$e")
            // On failure the recorder is released, the camera is relocked and the partial output
            // is discarded. recorder stays null, so isRecording remains false.
            r.release()
            c.lock()
            discardOutput()
            return false
        }
        recorder = r
        listener = recordListener
        startTime = SystemClock.elapsedRealtime()
        // onStart runs before the first tick is posted, so the listener sees the start before any
        // progress.
        recordListener.onStart()
        handler.post(ticker)
        return true
    }

    fun stopRecording() {
        val r = recorder ?: return
        // The ticker is removed first, so no progress arrives after onStop.
        handler.removeCallbacks(ticker)
        var path = output
        try {
            r.stop()
        } catch (e: RuntimeException) {
            // stop right after start leaves no valid file
            SyLog.error("record stop fail:$e")
            discardOutput()
            // A failed stop reports a null path to onStop.
            path = null
        }
        r.release()
        recorder = null
        outputFd?.close()
        outputFd = null
        camera?.lock()
        // Every field is reset before the callback runs, so onStop can start a new recording
        // without its state being cleared afterwards.
        val l = listener
        listener = null
        output = null
        outputUri = null
        l?.onStop(path)
    }

    private fun discardOutput() {
        outputFd?.close()
        outputFd = null
        outputUri?.let { MyApplication.getAppContext().contentResolver.delete(it, null, null) }
        // A plain file is deleted only in the path case. A content uri was already deleted through
        // the resolver on the previous line, before outputUri is cleared.
        output?.let { if (outputUri == null) File(it).delete() }
        outputUri = null
        output = null
    }

    fun release() {
        // Stopping first (a no-op when idle) makes the recorder give the camera back before the
        // camera is released.
        stopRecording()
        camera?.apply {
            stopPreview()
            release()
        }
        camera = null
        holder = null
    }
}
