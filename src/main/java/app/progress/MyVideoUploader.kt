/*
 * Runs a staged video upload. After the user confirms, it checks each selected video and asks the
 * server how many more videos fit. It then gathers a title and club type per video, registers them
 * to get remote paths and names, and makes thumbnails while fetching FTP login details in
 * parallel. Last, it sends the thumbnails and then the videos over FTP. The step field gates every
 * stage, each stage checks it before advancing, and every outcome goes through postFinish, which
 * reports on the main looper and then resets all state.
 */
package app.progress

import android.app.ProgressDialog
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.callback.TaskCallback
import app.core.DeviceFeatures
import app.core.ExecutorTask
import app.core.SyLog
import app.media.MediaConfig
import app.media.VideoUploadHelper
import app.util.FileUtils
import app.util.HttpRequest
import app.util.StringUtils
import auth.UserSession
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebManager
import kr.co.solrerio.android.solrerio.web.WebUrls
import kr.co.solrerio.android.solrerio.web.WebUrls.UrlResult
import org.json.JSONException
import org.json.JSONObject
import app.common.FileStore
import app.common.InputSanitizer
import app.common.UriHelper
import app.common.UriSchemes
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.Locale

class MyVideoUploader {
    /**
     * Held weakly so the uploader does not keep the activity alive; getActivity returns null once
     * it is cleared or collected, and dialogs are then skipped.
     */
    private var activityRef: WeakReference<FragmentActivity>? = null
    /**
     * Set by RegisterResultListener to VideoUploadHelper.currentYearMonth(); the FTP path changes
     * build a directory from it only when uploadFiles is empty.
     */
    internal var remoteDir = ""
    /**
     * Created by connectFtp and shut down by releaseFtpClient during reset; connectFtp refuses to
     * run while one is still held.
     */
    private var ftpClient: FtpManager? = null
    /**
     * Indeterminate "uploading" dialog shown once the user confirms; reset dismisses it.
     */
    private var messageDialog: ProgressDialog? = null
    /**
     * Read from UserSession in startUpload and copied into every server task; reset clears it.
     */
    internal var accessToken = ""
    /**
     * Horizontal 0 to 100 dialog created on the first uploadVideo call of a run and reused for
     * every later file.
     */
    var progressDialog: ProgressDialog? = null
        private set
    /**
     * Main-looper handler created in startUpload; postFinish does nothing while it is null, so a
     * result reported after reset is dropped.
     */
    private var handler: Handler? = null
    /**
     * Filled from UploadInfoTask in taskCallback and read with !! in connectFtp.
     */
    private var uploadInfo: UploadInfo? = null
    /**
     * One entry per selected URI, then narrowed to the entries that passed validation;
     * registration fills the remote paths and names, and ThumbnailTask fills thumbnailUri.
     */
    internal var uploadFiles = arrayOf<UploadFileInfo>()
    private var started = false
    /**
     * The single queued finish Runnable, kept so a later postFinish can remove it before queuing
     * its own.
     */
    private var pendingFinish: Runnable? = null
    /**
     * One of the STEP_ constants; it moves IDLE, CHECK_SERVER_STORAGE, REGISTER_VIDEO_INFO,
     * CHECK_FTP_THUMBNAIL, FTP_UPLOAD in that order and returns to IDLE on reset.
     */
    private var step = 0
    /**
     * Cursor into uploadFiles shared by the thumbnail loop and the video loop; it is set to 0
     * before each loop starts.
     */
    private var currentIndex = 0
    /**
     * -1 until VideoInfoTask answers, then the number of free slots (max minus current count),
     * shown in the STORAGE_LACK message.
     */
    private var storageLackAmount = -1
    /**
     * Counts FTP uploads that returned SUCCESS in the current loop; zeroed before the thumbnail
     * loop and again before the video loop.
     */
    private var successCount = 0
    /**
     * Tasks in flight; each callback removes its own task, and an empty set tells taskCallback
     * that both parallel tasks have reported. reset cancels every entry.
     */
    internal val runningTasks = HashSet<AsyncTask<*, *, *>?>()
    /**
     * Passed to each dialog's setCancelable; it starts false and nothing in this class changes it.
     */
    private var cancelable = false
    /**
     * Saved when the user confirms and called once from finishUpload.
     */
    private var uploadListener: UploadListener? = null

    /**
     * Shared callback for the ThumbnailTask and UploadInfoTask pair started by generateThumbnails.
     * A failure from either ends the run at once, and the second success triggers connectFtp.
     * Example: thumbnails finish first with 1, the info task is still in runningTasks, so nothing
     * happens; the info task then finishes with 1, uploadInfo is stored, the set is empty, and
     * connectFtp runs.
     */
    private val taskCallback: TaskCallback = object : TaskCallback {
        override fun onTaskFinished(task: AsyncTask<*, *, *>?, result: Int) {
            // A null task cannot be matched to a runningTasks entry, so the run ends as unknown.
            if (null == task) {
                postFinish(RESULT_FAIL_UNKNOWN)
                return
            }
            runningTasks.remove(task)
            // Checked before the type branches so either task can end the run for a rejected
            // token; UploadInfoTask yields this code when the server answers "{}".
            if (result == RESULT_FAIL_INVALID_ACC_TOKEN) {
                postFinish(result)
                return
            }
            if (task is ThumbnailTask) {
                // ThumbnailTask reports 0 only when no thumbnail at all was made; files with a
                // failed thumbnail pass through and are skipped by uploadShareMovieImage.
                if (result == 0) {
                    postFinish(RESULT_FAIL_MAKE_THUMBNAIL)
                    return
                }
            } else if (task is UploadInfoTask) {
                if (result == 0)  {
                    postFinish(RESULT_FAIL_REQ_FTP_INFO)
                    return
                }
                // Stored before connectFtp can run, because connectFtp reads uploadInfo with !!.
                uploadInfo = task.uploadInfo
            } else {
                SyLog.error("unknown task finished(${task.javaClass.name})")
                postFinish(RESULT_FAIL_UNKNOWN)
                return
            }
            // Only when both parallel tasks have reported does the FTP stage begin.
            if (runningTasks.size == 0) {
                connectFtp()
            }
        }
    }

    /**
     * Checks one URI and returns RESULT_RESOLVED_PASS or the first failure code it meets. The
     * accepted scheme depends on the Android version reported by DeviceFeatures: content URIs are
     * checked by their MediaStore MIME type and size, file URIs by extension, existence, kind and
     * length on disk.
     */
    private fun validateUploadFile(uri: Uri): Int {
        if (DeviceFeatures.instance.isAndroid10OrLaterAlt()) {
            // 10이상부터는 content URI만 지원한다
            if (!UriSchemes.isContentUri(uri)) {
                SyLog.error("support only content uri(android Q or later)")
                return RESULT_FAIL_FILE_INVALID_VIDEO
            }
            val context = MyApplication.getAppContext()
            val rows = UriHelper.queryRows(
                context, uri,
                arrayOf(
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.SIZE
                )
            )
            // The query has to match exactly one row; zero rows or several rows both count as an
            // invalid video.
            if (null == rows || rows.size != 1) {
                SyLog.error("content resolver query fail {queryCount:${rows?.size ?: 0}}")
                return RESULT_FAIL_FILE_INVALID_VIDEO
            }
            val mimeType = rows[0][MediaStore.Video.Media.MIME_TYPE] as String
            // The MIME type must appear in MediaConfig's videoTypes list.
            if (!MediaConfig.INSTANCE.videoTypes.contains(mimeType)) {
                SyLog.error("upload file invalid mime type {mimeType:$mimeType}")
                return RESULT_FAIL_FILE_INVALID_VIDEO
            }
            val fileSize = rows[0][MediaStore.Video.Media.SIZE] as Int
            // Valid sizes are 1 to MAX_FILE_SIZE bytes; 5000001 bytes fails with SIZE_OVER, and a
            // size of 0 is reported as SIZE_OVER too.
            if (fileSize <= 0 || fileSize > MAX_FILE_SIZE) {
                SyLog.error("upload file invalid file size {fileSize:$fileSize}")
                return RESULT_FAIL_FILE_SIZE_OVER
            }
        } else {
            // 10미만은 file URI만 지원
            if (!UriSchemes.isFileUri(uri)) {
                SyLog.error("support only file uri(less than android Q)")
                return RESULT_FAIL_FILE_INVALID_VIDEO
            }
            val filePath = uri.path
            if (null == filePath || filePath.isBlank()) {
                SyLog.error("upload file path blank.")
                return RESULT_FAIL_FILE_INVALID_VIDEO
            }
            // Only the extension is compared, ignoring case, so "clip.MP4" passes and "clip.mov"
            // fails.
            if (!FileUtils.getFileExtension(filePath).equals(VIDEO_TYPE, ignoreCase = true)) {
                SyLog.error("upload file ext is not supported(only support \"$VIDEO_TYPE\")(filePath:$filePath)")
                return RESULT_FAIL_FILE_INVALID_VIDEO
            }
            val file = File(filePath)
            if (!file.exists()) {
                SyLog.error("upload file is not existed($filePath)")
                return RESULT_FAIL_FILE_INVALID_VIDEO
            }
            if (file.isDirectory) {
                SyLog.error("upload file is invalid.(directory file)")
                return RESULT_FAIL_FILE_INVALID_VIDEO
            }
            val fileSize = file.length()
            // This branch checks only the upper bound; a file of exactly MAX_FILE_SIZE bytes
            // passes.
            if (fileSize > MAX_FILE_SIZE) {
                SyLog.error("upload file size is over.(valid max size:$MAX_FILE_SIZE, curr file size:$fileSize)")
                return RESULT_FAIL_FILE_SIZE_OVER
            }
        }
        return RESULT_RESOLVED_PASS
    }

    /**
     * Every stage method calls this first and ends the run with RESULT_FAIL_INVALID_STATE on
     * false, which is what forces the stages to run in order.
     */
    private fun validateStep(targetStep: Int): Boolean {
        if (step != targetStep) {
            SyLog
                .error("invalid step{currStep:${describeStep(step)}, validStep:${describeStep(targetStep)}}")
            return false
        }
        return true
    }

    /**
     * Removes generated thumbnails, by path for file URIs and through the content resolver for
     * content URIs. It then removes the whole FileStore.getVideoPath() directory.
     */
    private fun deleteUploadFiles() {
        val context = MyApplication.getAppContext()
        for (fileInfo in uploadFiles) {
            // Entries whose thumbnail could not be made carry a null thumbnailUri and have nothing
            // to remove.
            if (null == fileInfo.thumbnailUri) {
                continue
            }
            val uri = fileInfo.thumbnailUri!!
            if (UriSchemes.isFileUri(uri)) {
                val filePath = uri.path
                if (null != filePath && !filePath.isBlank()) {
                    File(filePath).delete()
                }
            } else if (UriSchemes.isContentUri(uri)) {
                context.contentResolver.delete(uri, null, null)
            }
        }
        FileUtils.deleteTree(FileStore.getVideoPath())
    }

    /**
     * Thumbnails are deleted at once, but finishUpload runs later on the main looper. A second
     * call before that replaces the pending one, so only the last result code is reported.
     * Does nothing when handler, which startUpload sets, is null.
     */
    internal fun postFinish(resultCode: Int) {
        if (null == handler) {
            return
        }
        if (null != pendingFinish) {
            handler!!.removeCallbacks(pendingFinish!!)
        }
        deleteUploadFiles()
        // The result code is captured in the Runnable, so the code passed to this call is the one
        // finishUpload reports.
        pendingFinish = Runnable { finishUpload(resultCode) }
        handler!!.post(pendingFinish!!)
    }

    /**
     * Copies every field it still needs, resets, then shows a message and notifies the listener.
     * The copies must come before reset, which clears the listener, counts, file list and activity
     * reference; because reset runs first, step is already STEP_IDLE when the listener is called.
     */
    private fun finishUpload(resultCode: Int) {
        SyLog.error(
            "finishUpload{step:${describeStep(step)}, " +
                    "resultCode:${describeResult(resultCode)}}"
        )
        var reloadWeb = false
        var postResultCode = resultCode
        val activity = getActivity()
        val savedUploadListener = uploadListener
        val savedStorageLackAmount = storageLackAmount
        val savedUploadFileCount = uploadFiles.size
        val savedSuccessCount = successCount
        var message: String? = null
        reset()
        // With no live activity no dialog is shown, but the web reload and the listener call below
        // still happen.
        if (null != activity) {
            // etc__empty marks cases that build a formatted message instead; when resId keeps this
            // value, message is shown.
            var resId = R.string.etc__empty
            when (postResultCode) {
                RESULT_SUCCESS -> {
                    resId = R.string.etc__msg_complete_task
                    reloadWeb = true
                }
                RESULT_SOME_SUCCESS -> {
                    // Example: three files with two uploaded fills the format with 3 and 2.
                    message = String.format(
                        Locale.US, activity.getString(R.string.srau__upload__format_msg_upload_some_success),
                        savedUploadFileCount, savedSuccessCount
                    )
                    reloadWeb = true
                }
                RESULT_FAIL_INVALID_ACC_TOKEN -> {
                    resId = R.string.login__msg_login_need_service
                }
                RESULT_FAIL_CANCEL -> {
                    resId = R.string.etc__msg_cancel_task
                }
                RESULT_FAIL_FILE_SELECT_EMPTY -> {
                    resId = R.string.srau__picker__msg_need_to_select_one_file
                }
                RESULT_FAIL_FILE_SELECT_OVER -> {
                    // Reads the companion's current maxFileCount, since reset does not touch that
                    // value.
                    message = String.format(
                        Locale.US,
                        activity.getString(R.string.srau__picker__msg_format_once_upload_file_max_count),
                        maxFileCount
                    )
                }
                RESULT_FAIL_FILE_SIZE_OVER -> {
                    resId = R.string.srau__upload__msg_upload_file_size_over
                }
                RESULT_FAIL_FILE_INVALID_VIDEO -> {
                    resId = R.string.srau__upload__msg_invalid_upload_file
                }
                RESULT_FAIL_STORAGE_FULL -> {
                    resId = R.string.srau__upload__msg_full_storage
                }
                RESULT_FAIL_STORAGE_LACK -> {
                    // Uses the free-slot count saved before reset; with max 10 and count 8 this
                    // shows 2.
                    message = String.format(
                        Locale.US,
                        activity.getString(R.string.srau__upload__format_msg_lack_storage),
                        savedStorageLackAmount
                    )
                }
                else -> {
                    // Every code not listed above, including INVALID_STATE, UNKNOWN and the FTP
                    // and registration failures, gets this generic message.
                    resId = R.string.etc__msg_could_not_complete_task
                }
            }
            val finalMessage = if (resId != R.string.etc__empty) {
                activity.getString(resId)
            } else {
                message
            }
            if (!finalMessage.isNullOrBlank()) {
                AlertDialog.Builder(activity)
                    .setMessage(finalMessage)
                    .setPositiveButton(R.string.etc__ok, null)
                    .create()
                    .show()
            }
        }
        // True only for SUCCESS and SOME_SUCCESS.
        if (reloadWeb) {
            WebManager.WebStack.reloadLastTopWeb()
        }
        // The listener receives reloadWeb, so it sees true only when at least one video was
        // uploaded.
        savedUploadListener?.onFinished(reloadWeb)
    }

    /**
     * Returns the uploader to STEP_IDLE so startUpload can run again; finishUpload and the
     * confirmation dialog's cancel button call it. It cancels every tracked task, shuts the FTP
     * client down, dismisses both dialogs and drops the handler, so late callbacks cannot report.
     * The video directory is removed only while the activity is still reachable.
     */
    fun reset() {
        if (null != getActivity()){
            FileUtils.deleteTree(FileStore.getVideoPath())
        }
        if (null != activityRef) {
            activityRef!!.clear()
        }
        activityRef = null
        uploadListener = null
        step = STEP_IDLE
        started = false
        accessToken = ""
        storageLackAmount = -1
        uploadInfo = null
        successCount = 0
        currentIndex = 0
        handler = null
        pendingFinish = null
        releaseFtpClient()
        // Each task's onCancelled or cancelled check in onPostExecute drops its callback, so
        // cancelled tasks do not call back into this object.
        for (task in runningTasks) {
            task?.cancel(true)
        }
        runningTasks.clear()
        if (null != messageDialog && messageDialog!!.isShowing) {
            messageDialog!!.dismiss()
        }
        messageDialog = null
        if (null != progressDialog && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
        progressDialog = null
    }

    /**
     * Returns null, with a log line saying which case, when the reference was never set, was
     * cleared, or the activity was collected.
     */
    private fun getActivity(): FragmentActivity? {
        if (null == activityRef) {
            SyLog.error("activity weak reference is null")
            return null
        }
        if (null == activityRef!!.get()) {
            SyLog.error("activity weak reference get() null")
            return null
        }
        return activityRef!!.get()
    }

    /**
     * Uploads one video per call and re-enters from onStart. currentIndex advances whether or not
     * the file went through, and result code SUCCESS counts as success. changeVideoPath() resets
     * currentIndex and successCount beforehand, so both count videos only.
     */
    private fun uploadVideo() {
        if (!validateStep(STEP_FTP_UPLOAD)) {
            postFinish(RESULT_FAIL_INVALID_STATE)
            return
        }
        // Checked again on each re-entry, so a dropped connection between files ends the run with
        // FTP_DISCONNECTED.
        if (null == ftpClient || !ftpClient!!.isConnected) {
            postFinish(RESULT_FAIL_FTP_DISCONNECTED)
            return
        }
        if (currentIndex < uploadFiles.size) {
            val activity = getActivity()
            // Made only once per run; later files reuse the same dialog.
            if (null != activity && null == progressDialog) {
                progressDialog = ProgressDialog(activity).apply {
                    setCancelable(cancelable)
                    max = 100
                    setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    show()
                }
            }
            val fileInfo = uploadFiles[currentIndex]
            val videoUri = fileInfo.fileUri
            val videoFileName = fileInfo.videoFileName
            SyLog.error("upload : (videoUri:$videoUri, (uploadFile:$videoFileName)")
            ftpClient!!.upload(videoUri, videoFileName,
                object : ProgressListener {
                    // This code treats the FtpResult given to onStart as the outcome of this
                    // file's upload, and the next file is started from inside this callback.
                    override fun onStart(ftpResult: FtpResult) {
                        SyLog
                            .error(FtpResult.describe(ftpResult.resultCode))
                        SyLog
                            .error(FtpManager.describe(ftpResult.taskType))
                        if (ftpResult.resultCode == FtpResult.ResultCodes.SUCCESS) {
                            SyLog.error("[$currentIndex] FTP upload video success")
                            successCount++
                        }
                        // Advances whatever the result, so one failed file does not stop the rest.
                        currentIndex++
                        uploadVideo()
                    }

                    override fun onProgress(progressRate: Int, progress: Long, total: Long) {
                        SyLog.error("progressRate:$progressRate, progress:$progress, total:$total")
                        progressDialog?.let { pDlg ->
                            val fileCount = uploadFiles.size
                            // Overall percent is the share of files already done plus this file's
                            // share of its own progress. Example: 3 files, currentIndex 1,
                            // progressRate 50 gives 33 + 16 = 49.
                            val uploadedProgressRate: Int =
                                ((currentIndex.toFloat() / fileCount.toFloat()) * 100).toInt()
                            val currFileProgressRate: Int =
                                ((1f / fileCount.toFloat()) * progressRate).toInt()
                            val totalProgressRate = uploadedProgressRate + currFileProgressRate
                            SyLog
                                .error("uploadedProgressRate:$uploadedProgressRate, currFileProgressRate:$currFileProgressRate")
                            val oldProgressRate = pDlg.progress
                            // Keeps the bar from moving backwards when integer rounding yields a
                            // smaller total than already shown.
                            if (oldProgressRate >= totalProgressRate) {
                                SyLog.error("old:$oldProgressRate, new:$totalProgressRate")
                                return
                            }
                            pDlg.progress = totalProgressRate
                        }
                    }
                })
        } else {
            progressDialog?.setProgress(100)
            // Example with 3 files: 0 successes gives UPLOAD_ALL_VIDEO, 2 gives SOME_SUCCESS, 3
            // gives SUCCESS.
            val finalResultCode =
                if (successCount == 0) RESULT_FAIL_FTP_UPLOAD_ALL_VIDEO
                else if (successCount != uploadFiles.size) RESULT_SOME_SUCCESS
                else RESULT_SUCCESS
            postFinish(finalResultCode)
        }
    }

    /**
     * Internal so RegisterResultListener can call it after registration. It moves to
     * CHECK_FTP_THUMBNAIL and starts thumbnail creation and the FTP login request in parallel,
     * both reporting to taskCallback. Both tasks enter runningTasks before either starts, so the
     * first one to finish never sees an empty set and connects early.
     */
    internal fun generateThumbnails() {
        if (!validateStep(STEP_REGISTER_VIDEO_INFO)) {
            postFinish(RESULT_FAIL_INVALID_STATE)
            return
        }
        SyLog.error("...STEP_CHECK_FTP_AND_READY_VIDEO_THUMBNAIL...")
        step = STEP_CHECK_FTP_THUMBNAIL
        val thumbnailTask = ThumbnailTask().apply {
            srcFiles = uploadFiles
            callback = taskCallback
        }
        runningTasks.add(thumbnailTask)
        val infoTask = UploadInfoTask().apply {
            accessToken = this@MyVideoUploader.accessToken
            callback = taskCallback
        }
        runningTasks.add(infoTask)
        thumbnailTask.executeParallel()
        infoTask.executeParallel()
    }

    /**
     * First stage after the user confirms: VideoInfoTask fetches the current video count and the
     * maximum, and the callback either ends the run or moves on to registerVideoInfo.
     */
    private fun checkServerStorage() {
        if (!validateStep(STEP_IDLE)) {
            postFinish(RESULT_FAIL_INVALID_STATE)
            return
        }
        SyLog.error("...STEP_CHECK_SERVER_STORAGE...")
        step = STEP_CHECK_SERVER_STORAGE
        storageLackAmount = -1
        val storageTask = VideoInfoTask().apply {
            accessToken = this@MyVideoUploader.accessToken
            callback = object : TaskCallback {
                override fun onTaskFinished(task: AsyncTask<*, *, *>?, result: Int) {
                    runningTasks.remove(task)
                    if (result == RESULT_FAIL_INVALID_ACC_TOKEN) {
                        postFinish(result)
                        return
                    }
                    var videoCount = -1
                    var maximumVideoCount = -1
                    // The counts are used only when the task reported 1; otherwise they stay -1.
                    if (result == 1 && task is VideoInfoTask) {
                        videoCount = task.count
                        maximumVideoCount = task.maxCount
                    }
                    // Another task still tracked here means overlapping work, so the run ends as
                    // INVALID_STATE.
                    if (runningTasks.size > 0) {
                        postFinish(RESULT_FAIL_INVALID_STATE)
                    } else if (videoCount < 0 || maximumVideoCount <= 0) {
                        postFinish(RESULT_FAIL_REQ_STORAGE_INFO)
                    } else if (videoCount >= maximumVideoCount) {
                        postFinish(RESULT_FAIL_STORAGE_FULL)
                    } else {
                        // Example: max 10 and count 7 leaves 3 slots; 4 files end as STORAGE_LACK,
                        // while 3 files go on to registration.
                        storageLackAmount = maximumVideoCount - videoCount
                        // Compared with the size of uploadFiles, which holds every file that passed validation.
                        if (storageLackAmount < uploadFiles.size) {
                            postFinish(RESULT_FAIL_STORAGE_LACK)
                        } else {
                            registerVideoInfo()
                        }
                    }
                }
            }
        }
        runningTasks.add(storageTask)
        storageTask.executeParallel()
    }

    /**
     * Needs a live activity to show VideoInputDialog with the file URIs. The dialog must return
     * one club type and one title per file, in uploadFiles order; RegisterVideoTask then registers
     * them and RegisterResultListener handles the answer. Cancelling the dialog ends the run as
     * RESULT_FAIL_CANCEL.
     */
    private fun registerVideoInfo() {
        if (!validateStep(STEP_CHECK_SERVER_STORAGE)) {
            postFinish(RESULT_FAIL_INVALID_STATE)
            return
        }
        val activity = getActivity()
        if (null == activity) {
            postFinish(RESULT_FAIL_UNKNOWN)
            return
        }
        SyLog.error("...STEP_REGISTER_VIDEO_INFO...")
        step = STEP_REGISTER_VIDEO_INFO
        val contentUris = Array(uploadFiles.size) {
            uploadFiles[it].fileUri
        }
        VideoInputDialog.show(activity, contentUris, object : VideoInputDialog.ResultListener {
            override fun onResult(
                clubTypes: IntArray,
                videoTitles: Array<String>,
            ) {
                // The step is checked again because the dialog answers later, and a reset may have
                // happened in the meantime.
                if (!this@MyVideoUploader.validateStep(STEP_REGISTER_VIDEO_INFO)
                    || clubTypes.isEmpty() || videoTitles.isEmpty()
                    || clubTypes.size != uploadFiles.size || videoTitles.size != uploadFiles
                        .size
                ) {
                    postFinish(RESULT_FAIL_INVALID_STATE)
                } else {
                    val task = RegisterVideoTask()
                    task.accessToken = this@MyVideoUploader.accessToken
                    task.clubTypes = clubTypes
                    task.titles = videoTitles
                    task.callback = RegisterResultListener(this@MyVideoUploader)
                    runningTasks.add(task)
                    task.executeParallel()
                }
            }

            override fun onCancel() {
                postFinish(RESULT_FAIL_CANCEL)
            }
        })
    }

    /**
     * Runs once taskCallback sees both parallel tasks finished. It moves to STEP_FTP_UPLOAD before
     * connecting, because every later FTP method checks for that step. The FtpManager worker is
     * started before connect is queued, and a successful connect zeroes both counters and goes on
     * to changeThumbnailPath.
     */
    private fun connectFtp() {
        if (!validateStep(STEP_CHECK_FTP_THUMBNAIL)) {
            postFinish(RESULT_FAIL_INVALID_STATE)
            return
        }
        SyLog.error("...STEP_FTP_UPLOAD_THUMBNAIL...")
        step = STEP_FTP_UPLOAD
        // A client still held here means an earlier one was never released, so the run ends
        // instead of opening a second connection.
        if (null != ftpClient) {
            SyLog.warn("ftp manager is not empty")
            postFinish(RESULT_FAIL_INVALID_STATE)
            return
        }
        ftpClient = FtpManager().apply {
            startWorker()
            connect(
                uploadInfo!!.host,
                uploadInfo!!.port,
                uploadInfo!!.userId,
                uploadInfo!!.password,
                object : ProgressListener {
                    override fun onStart(result: FtpResult) {
                        SyLog.error(FtpResult.describe(result.resultCode))
                        SyLog.error(FtpManager.describe(result.taskType))
                        if (result.resultCode == FtpResult.ResultCodes.SUCCESS) {
                            SyLog.error("FTP connect success")
                            successCount = 0
                            currentIndex = 0
                            changeThumbnailPath()
                        } else {
                            postFinish(RESULT_FAIL_FTP_REQ_CONNECT)
                        }
                    }

                    override fun onProgress(progressRate: Int, progress: Long, total: Long) {
                        // NO_OPERATION
                    }
                })
        }
    }

    /**
     * Shuts the client down and drops it, so a later connectFtp can create a fresh one.
     */
    private fun releaseFtpClient() {
        if (null != ftpClient) {
            ftpClient!!.shutdown()
            ftpClient = null
        }
    }

    /**
     * Uploads one thumbnail per call and re-enters from the upload callback, starting at the
     * currentIndex that connectFtp set to 0. When no thumbnails are left, the run ends with
     * UPLOAD_ALL_THUMBNAIL if none succeeded; otherwise it moves on to changeVideoPath.
     */
    private fun uploadShareMovieImage() {
        if (!validateStep(STEP_FTP_UPLOAD)) {
            postFinish(RESULT_FAIL_INVALID_STATE)
            return
        }
        if (null == ftpClient || !ftpClient!!.isConnected) {
            postFinish(RESULT_FAIL_FTP_DISCONNECTED)
            return
        }
        var thumbnailUri: Uri? = null

        // Skips entries whose thumbnail could not be made; if entries 0 and 1 have none and entry
        // 2 does, the upload starts at index 2.
        while (currentIndex < uploadFiles.size) {
            val thu = uploadFiles[currentIndex].thumbnailUri
            if (null != thu) {
                thumbnailUri = thu
                break
            }
            currentIndex++
        }

        // The loop leaves thumbnailUri null when it ran past the end, so both checks decide
        // whether anything is left.
        if (null != thumbnailUri && currentIndex < uploadFiles.size) {
            val fileInfo = uploadFiles[currentIndex]
            val thumbnailFileName = fileInfo.thumbnailFileName
            SyLog.error("upload : (thumbnailUri:$thumbnailUri, (uploadFile:$thumbnailFileName)")
            ftpClient!!.upload(thumbnailUri, thumbnailFileName,
                object : ProgressListener {
                    override fun onStart(ftpResult: FtpResult) {
                        SyLog
                            .error(FtpResult.describe(ftpResult.resultCode))
                        SyLog
                            .error(
                                FtpManager
                                    .describe(ftpResult.taskType)
                            )
                        if (ftpResult.resultCode == FtpResult.ResultCodes.SUCCESS) {
                            SyLog.error("FTP upload thumbnail success")
                            successCount++
                        }
                        // Advances whatever the result, so the next thumbnail is tried even after
                        // a failure.
                        currentIndex++
                        uploadShareMovieImage()
                    }
                    override fun onProgress(progressRate: Int, progress: Long, total: Long) {
                        // NO_OPERATION
                    }
                })
        } else {
            // A single uploaded thumbnail is enough to go on to the videos.
            if (successCount == 0) {
                postFinish(RESULT_FAIL_FTP_UPLOAD_ALL_THUMBNAIL)
            } else {
                changeVideoPath()
            }
        }
    }

    /**
     * Changes the FTP working directory to the thumbnailPath that registration returned for the
     * first file, so every thumbnail goes to that one directory; the path built from remoteDir is
     * used only when uploadFiles is empty. On success, successCount is zeroed so the thumbnail
     * loop counts only thumbnails; currentIndex was already zeroed by connectFtp.
     */
    private fun changeThumbnailPath() {
        if (!validateStep(STEP_FTP_UPLOAD)) {
            postFinish(RESULT_FAIL_INVALID_STATE)
            return
        }
        if (null == ftpClient || !ftpClient!!.isConnected) {
            postFinish(RESULT_FAIL_FTP_DISCONNECTED)
            return
        }

        var remoteDestPath = VideoUploadHelper.getPlayerMoviePath(remoteDir)
        if (uploadFiles.isNotEmpty()) {
            remoteDestPath = uploadFiles[0].thumbnailPath
        }

        ftpClient!!.changeDirectory(remoteDestPath, true, object: ProgressListener {
            override fun onStart(ftpResult: FtpResult) {
                SyLog.error(FtpResult.describe(ftpResult.resultCode))
                SyLog.error(FtpManager.describe(ftpResult.taskType))
                if (ftpResult.resultCode == FtpResult.ResultCodes.SUCCESS) {
                    SyLog.error("FTP change path success")
                    successCount = 0
                    uploadShareMovieImage()
                } else {
                    postFinish(RESULT_FAIL_FTP_CHANGE_PATH_THUMBNAIL)
                }
            }
            override fun onProgress(progressRate: Int, progress: Long, total: Long) {
                // NO_OPERATION
            }
        })
    }

    /**
     * Same as changeThumbnailPath but with the first file's videoPath. On success it zeroes both
     * counters before uploadVideo, so thumbnail results do not leak into the video count.
     */
    private fun changeVideoPath() {
        if (!validateStep(STEP_FTP_UPLOAD)) {
            postFinish(RESULT_FAIL_INVALID_STATE)
            return
        }
        if (null == ftpClient || !ftpClient!!.isConnected) {
            postFinish(RESULT_FAIL_FTP_DISCONNECTED)
            return
        }

        val remoteDestPath = if (0 < uploadFiles.size) {
            uploadFiles[0].videoPath
        } else {
            VideoUploadHelper.getPlayerMovieMp4Path(remoteDir)
        }

        ftpClient!!.changeDirectory(remoteDestPath, true, object: ProgressListener {
            override fun onStart(ftpResult: FtpResult) {
                SyLog.error(FtpResult.describe(ftpResult.resultCode))
                SyLog.error(FtpManager.describe(ftpResult.taskType))
                if (ftpResult.resultCode == FtpResult.ResultCodes.SUCCESS) {
                    SyLog.error("FTP change path success")
                    currentIndex = 0
                    successCount = 0
                    uploadVideo()
                } else {
                    postFinish(RESULT_FAIL_FTP_CHANGE_PATH_VIDEO)
                }
            }
            override fun onProgress(progressRate: Int, progress: Long, total: Long) {
                // NO_OPERATION
            }
        })
    }

    /**
     * Builds a log label of name plus number, for example "STEP_FTP_UPLOAD(4)".
     */
    private fun describeStep(step: Int): String {
        val desc =
            when (step) {
                    STEP_IDLE -> "STEP_IDLE"
                    STEP_CHECK_SERVER_STORAGE -> "STEP_CHECK_SERVER_STORAGE"
                    STEP_REGISTER_VIDEO_INFO -> "STEP_REGISTER_VIDEO_INFO"
                    STEP_CHECK_FTP_THUMBNAIL -> "STEP_CHECK_FTP_AND_READY_VIDEO_THUMBNAIL"
                    STEP_FTP_UPLOAD -> "STEP_FTP_UPLOAD"
                    else -> "Unknown step"
                }
        val sb = StringBuffer()
        sb.append(desc)
        sb.append("(")
        sb.append(step)
        sb.append(")")
        return sb.toString()
    }

    /**
     * Entry point. The activity, handler and token are set first so that even the earliest failure
     * can be reported through postFinish. The token, the URI count and the step are checked before
     * a confirmation dialog; the rest of the run starts from its OK button, and its cancel button
     * only resets.
     */
    fun startUpload(activity: FragmentActivity,
                    fileUris: Array<Uri>,
                    listener: UploadListener) {
        activityRef = WeakReference(activity)
        // Must exist before any postFinish, which does nothing without a handler.
        handler = Handler(Looper.getMainLooper())
        accessToken = UserSession.getInstance().accessToken
        if (accessToken.isBlank()) {
            postFinish(RESULT_FAIL_INVALID_ACC_TOKEN)
            return
        }
        if (fileUris.isEmpty()) {
            SyLog.error("upload file path array is empty")
            postFinish(RESULT_FAIL_FILE_SELECT_EMPTY)
            return
        }
        val maxFileCount = Companion.maxFileCount
        // Example: with maxFileCount 5, six URIs end as FILE_SELECT_OVER before anything is shown.
        if (fileUris.size > maxFileCount) {
            SyLog.error("upload file path array count is over(count:${fileUris.size}, max:${maxFileCount})")
            postFinish(RESULT_FAIL_FILE_SELECT_OVER)
            return
        }
        if (!validateStep(STEP_IDLE)) {
            postFinish(RESULT_FAIL_INVALID_STATE)
            return
        }
        // 경고 다이얼로그
        AlertDialog.Builder(activity)
            .setCancelable(cancelable)
            .setMessage(R.string.srau__upload__msg_check_upload_file)
            .setPositiveButton(R.string.etc__ok) { _, _ ->
                started = true
                // uploadFiles is built only after confirmation, so declining leaves the previous
                // state untouched apart from reset.
                uploadFiles = Array(fileUris.size) {
                    UploadFileInfo(fileUris[it])
                }
                uploadListener = listener
                if (null == messageDialog) {
                    messageDialog = ProgressDialog(activity).apply {
                        setCancelable(cancelable)
                        setMessage(activity.getString(R.string.srau__upload__uploading))
                        show()
                    }
                }
                // 파일 유효성 및 용량 검사
                var validCount = 0
                // Every URI is checked and its code stored on the entry, so one bad file does not
                // stop the others from being checked.
                for (fileInfo in uploadFiles) {
                    fileInfo.resultCode = validateUploadFile(fileInfo.fileUri)
                    if (fileInfo.resultCode == RESULT_RESOLVED_PASS) {
                        validCount++
                    }
                }
                if (validCount == 0) {
                    postFinish(RESULT_FAIL_FILE_INVALID_VIDEO)
                    return@setPositiveButton
                }
                // Files that failed are dropped here; only when all fail does the run end.
                // Example: of three picks, one ".mov" is removed and two go on.
                uploadFiles = uploadFiles.filter { it.resultCode == RESULT_RESOLVED_PASS }.toTypedArray()
                checkServerStorage()
            }
            .setNegativeButton(R.string.etc__cancel) { _, _ -> reset() }
            .create()
            .show()
    }

    /**
     * State of one selected video across the stages: fileUri from the caller, videoPath,
     * thumbnailPath and uploadFileName from registration, thumbnailUri from ThumbnailTask, and
     * resultCode from validation or a thumbnail failure.
     */
    data class UploadFileInfo(
        val fileUri: Uri,
        var videoPath: String = "",
        var thumbnailPath: String = "",
        var uploadFileName: String = "",
        var thumbnailUri: Uri? = null,
        var resultCode: Int = RESULT_RESOLVED_PASS
    ) {

        /**
         * Example: uploadFileName "abc" gives "abc.jpg"; a blank name gives "".
         */
        val thumbnailFileName: String
            get() = if (uploadFileName.isBlank()) "" else uploadFileName + ".jpg"

        /**
         * Example: uploadFileName "abc" gives "abc.MP4", since VIDEO_TYPE is upper-cased.
         */
        val videoFileName: String
            get() = if (uploadFileName.isBlank()) "" else uploadFileName + "." + VIDEO_TYPE.uppercase()
    }

    /**
     * onFinished gets true only when the run ended in SUCCESS or SOME_SUCCESS, the cases that also
     * reload the web view.
     */
    interface UploadListener {
        fun onFinished(success: Boolean)
    }

    /**
     * Zero and positive codes are passes or successes; failures are negative and grouped by
     * hundreds per stage: -100 token, -200 file selection, -300 storage, -400 registration, -500
     * thumbnails, -600 FTP.
     */
    companion object {
        @JvmField
        val RESULT_RESOLVED_PASS: Int = 0
        @JvmField
        val RESULT_SUCCESS: Int = 1
        @JvmField
        val RESULT_SOME_SUCCESS: Int = 2
        @JvmField
        val RESULT_FAIL_UNKNOWN: Int = -1
        @JvmField
        val RESULT_FAIL_CANCEL: Int = -2
        @JvmField
        val RESULT_FAIL_INVALID_STATE: Int = -3
        @JvmField
        val RESULT_FAIL_INVALID_ACC_TOKEN: Int = -100
        @JvmField
        val RESULT_FAIL_FILE_SELECT_EMPTY: Int = -200
        @JvmField
        val  RESULT_FAIL_FILE_SELECT_OVER: Int = -201
        @JvmField
        val RESULT_FAIL_FILE_SIZE_OVER: Int = -202
        @JvmField
        val RESULT_FAIL_FILE_INVALID_VIDEO: Int = -203
        @JvmField
        val RESULT_FAIL_STORAGE_FULL: Int = -300
        @JvmField
        val RESULT_FAIL_STORAGE_LACK: Int = -301
        @JvmField
        val RESULT_FAIL_REQ_STORAGE_INFO: Int = -302
        @JvmField
        val RESULT_FAIL_REQ_REGISTER_VIDEO_INFO: Int = -400
        @JvmField
        val RESULT_FAIL_MAKE_THUMBNAIL: Int = -500
        @JvmField
        val RESULT_FAIL_REQ_FTP_INFO: Int = -600
        @JvmField
        val RESULT_FAIL_FTP_REQ_CONNECT: Int = -601
        @JvmField
        val RESULT_FAIL_FTP_DISCONNECTED: Int = -602
        @JvmField
        val RESULT_FAIL_FTP_CHANGE_PATH_THUMBNAIL: Int = -603
        @JvmField
        val RESULT_FAIL_FTP_UPLOAD_ALL_THUMBNAIL: Int = -604
        @JvmField
        val RESULT_FAIL_FTP_CHANGE_PATH_VIDEO: Int = -605
        @JvmField
        val RESULT_FAIL_FTP_UPLOAD_ALL_VIDEO: Int = -606
        /**
         * Stage numbers in the order the run moves through them; validateStep compares against
         * these.
         */
        const val STEP_IDLE: Int = 0
        const val STEP_CHECK_SERVER_STORAGE: Int = 1
        const val STEP_REGISTER_VIDEO_INFO: Int = 2
        const val STEP_CHECK_FTP_THUMBNAIL: Int = 3
        const val STEP_FTP_UPLOAD: Int = 4
        /**
         * In bytes, compared with both File.length() and the MediaStore SIZE column.
         */
        private const val MAX_FILE_SIZE = 5000000
        private const val MAX_FILE_COUNT = 5
        private const val VIDEO_TYPE = "mp4"

        private var maxUploadCount: Int = MAX_FILE_COUNT

        /**
         * Values below 1 fall back to MAX_FILE_COUNT; setting 0 reads back as 5, setting 8 reads
         * back as 8.
         */
        var maxFileCount: Int
            get() {
                return if (maxUploadCount < 1) MAX_FILE_COUNT else maxUploadCount
            }
            set(maxCount) {
                maxUploadCount = maxCount
            }

        /**
         * Builds a log label of name plus number, for example "RC_SUCCESS(1)".
         */
        private fun describeResult(resultCode: Int): String {
            val desc =
                when (resultCode) {
                        RESULT_RESOLVED_PASS -> "RC_RESOLVED_PASS"
                        RESULT_SUCCESS -> "RC_SUCCESS"
                        RESULT_SOME_SUCCESS -> "RC_SOME_SUCCESS"
                        RESULT_FAIL_UNKNOWN -> "RC_FAIL_UNKNOWN"
                        RESULT_FAIL_CANCEL -> "RC_FAIL_CANCEL"
                        RESULT_FAIL_INVALID_STATE -> "RC_FAIL_INVALID_STATE"
                        RESULT_FAIL_INVALID_ACC_TOKEN -> "RC_FAIL_INVALID_ACC_TOKEN"
                        RESULT_FAIL_FILE_SELECT_EMPTY -> "RC_FAIL_FILE_SELECT_EMPTY"
                        RESULT_FAIL_FILE_SELECT_OVER -> "RC_FAIL_FILE_SELECT_OVER"
                        RESULT_FAIL_FILE_SIZE_OVER -> "RC_FAIL_FILE_SIZE_OVER"
                        RESULT_FAIL_FILE_INVALID_VIDEO -> "RC_FAIL_FILE_INVALID_VIDEO"
                        RESULT_FAIL_STORAGE_FULL -> "RC_FAIL_STORAGE_FULL"
                        RESULT_FAIL_STORAGE_LACK -> "RC_FAIL_STORAGE_LACK"
                        RESULT_FAIL_REQ_STORAGE_INFO -> "RC_FAIL_REQ_STORAGE_INFO"
                        RESULT_FAIL_REQ_REGISTER_VIDEO_INFO -> "RC_FAIL_REQ_REGISTER_VIDEO_INFO"
                        RESULT_FAIL_REQ_FTP_INFO -> "RC_FAIL_REQ_FTP_INFO"
                        RESULT_FAIL_MAKE_THUMBNAIL -> "RC_FAIL_MAKE_THUMBNAIL"
                        RESULT_FAIL_FTP_REQ_CONNECT -> "RC_FAIL_FTP_REQ_CONNECT"
                        RESULT_FAIL_FTP_DISCONNECTED -> "RC_FAIL_FTP_DISCONNECTED"
                        RESULT_FAIL_FTP_CHANGE_PATH_THUMBNAIL -> "RC_FAIL_FTP_CHANGE_PATH_THUMBNAIL"
                        RESULT_FAIL_FTP_UPLOAD_ALL_THUMBNAIL -> "RC_FAIL_FTP_UPLOAD_ALL_THUMBNAIL"
                        RESULT_FAIL_FTP_CHANGE_PATH_VIDEO -> "RC_FAIL_FTP_CHANGE_PATH_VIDEO"
                        RESULT_FAIL_FTP_UPLOAD_ALL_VIDEO -> "RC_FAIL_FTP_UPLOAD_ALL_VIDEO"
                        else -> "Unknown result code"
                    }
            val sb = StringBuffer()
            sb.append(desc)
            sb.append("(")
            sb.append(resultCode)
            sb.append(")")
            return sb.toString()
        }
    }

    /**
     * Fetches FTP login details in the background. The result array holds the code in [0] (0
     * failure, 1 success, or RESULT_FAIL_INVALID_ACC_TOKEN) and an UploadInfo in [1] only when it
     * is valid. onPostExecute stores uploadInfo before calling the callback, so the callback can
     * read it.
     */
    class UploadInfoTask : ExecutorTask<Void, Void, Array<Any?>>() {
        lateinit var urlInfo: UrlResult
        var uploadInfo: UploadInfo? = null
        var callback: TaskCallback? = null
        var accessToken: String = ""

        override fun onPreExecute() {
            urlInfo = UrlResult()
            urlInfo.url = WebUrls.toSslUrl(String(byteArrayOf(
                47, 109, 95, 97, 112, 112, 95, 114, 101, 47, 102, 116, 112, 95, 99, 104, 101, 99, 107, 46, 112,
                104, 112
            )))
            urlInfo.external = true
        }

        override fun doInBackground(vararg params: Void): Array<Any?> {
            val result = arrayOfNulls<Any>(2)
            result[0] = 0
            // A blank URL or token skips the request, leaving the code at 0.
            if (urlInfo.url.isNotBlank() && accessToken.isNotBlank()) {
                val requestParams = HttpRequest.RequestParams()
                requestParams.put("code", 2)
                requestParams.put("access_token", this@UploadInfoTask.accessToken)
                val req = HttpRequest(urlInfo.url, requestParams, "euc-kr")
                req.send()
                if (req.isSuccess) {
                    val res = req.responseBody!!
                    // A "{}" body is read as a rejected access token.
                    if (res != "{}") {
                        try {
                            val info = UploadInfo()
                            info.parseJson(JSONObject(res))
                            SyLog.error(info.toString())
                            // Incomplete details, such as port 0, leave the code at 0, which
                            // taskCallback turns into REQ_FTP_INFO.
                            if (info.isValid) {
                                result[0] = 1
                                result[1] = info
                            }
                        } catch (e: JSONException) {
                            SyLog.errorWithTag("upload info request", "parsing fail")
                        }
                    } else {
                        result[0] = RESULT_FAIL_INVALID_ACC_TOKEN
                    }
                }
            } else {
                SyLog.warnWithTag("OK_web", "request url or access token is empty")
            }
            return result
        }

        override fun onPostExecute(result: Array<Any?>) {
            // A cancelled task drops its callback and reports nothing.
            if (isCancelled) {
                if (null != callback) {
                    callback = null
                }
                return
            }
            if (null == callback) {
                return
            }
            var intResult = 0
            var intpUploadInfo: UploadInfo? = null
            // Unpacks defensively: wrong types leave the code 0 and uploadInfo null.
            if (2 == result.size) {
                if (result[0] is Int) {
                    intResult = result[0] as Int
                }
                if (result[1] is UploadInfo) {
                    intpUploadInfo = result[1] as UploadInfo
                }
            }
            uploadInfo = intpUploadInfo
            callback?.onTaskFinished(this@UploadInfoTask, intResult)
        }

        override fun onCancelled() {
            callback = null
        }
    }

    /**
     * Registers the videos with one request per entry and stores a (videoPath, thumbnailPath,
     * fileName) triple at each index. The code is 1 when at least one entry registered; entries
     * that failed stay null in results.
     */
    internal class RegisterVideoTask : ExecutorTask<Void, Void, Array<Any?>>() {
        lateinit var urlInfo: UrlResult
        internal lateinit var clubTypes: IntArray
        internal lateinit var titles: Array<String>
        internal var results: Array<Triple<String, String, String>?>? = null
        internal var callback: TaskCallback? = null
        var accessToken: String = ""

        override fun onPreExecute() {
            urlInfo = WebUrls.getPageUrl(R.string.url_svc__v2__register_my_video)
        }

        override fun doInBackground(vararg params: Void): Array<Any?> {
            val result = arrayOfNulls<Any>(2)
            result[0] = 0
            if (urlInfo.url.isNotBlank() && accessToken.isNotBlank()) {
                // Club types and titles must be non-empty and the same length, or no request is
                // made.
                if (clubTypes.isNotEmpty() && titles.isNotEmpty()
                    && clubTypes.size == titles.size) {
                    val resArr =
                        arrayOfNulls<Triple<String, String, String>>(clubTypes.size)
                    result[1] = resArr
                    var successCount = 0
                    // Checked between requests so a reset during registration stops the loop
                    // early.
                    for (i in clubTypes.indices) {
                        if (isCancelled) {
                            break
                        }
                        val requestParams = HttpRequest.RequestParams()
                        requestParams.put("access_token", this@RegisterVideoTask.accessToken)
                        requestParams
                            .put("club_type", clubTypes[i])
                        // Each title passes through InputSanitizer.removeUnsafeChars before it is
                        // sent.
                        requestParams.put("title", InputSanitizer.removeUnsafeChars(titles[i]))
                        val req = HttpRequest(urlInfo.url, requestParams)
                        if (req.send(this) && req.isSuccess) {
                            val resString = req.responseBody!!
                            if (resString != "{}") {
                                try {
                                    val jsonObject = JSONObject(resString)
                                    val videoPath =
                                        if (jsonObject.has("path_video")) jsonObject.getString(
                                            "path_video"
                                        ) else ""
                                    val thumbnailPath =
                                        if (jsonObject
                                                .has("path_thumbnail")
                                        ) jsonObject.getString(
                                            "path_thumbnail"
                                        ) else ""
                                    val fileName =
                                        if (jsonObject.has("file_name")) jsonObject.getString(
                                            "file_name"
                                        ) else ""
                                    // An entry counts as registered only when the server returned
                                    // a file name; either path may still be "".
                                    if (fileName.isNotEmpty()) {
                                        resArr[i] = Triple(
                                            videoPath,
                                            thumbnailPath, fileName
                                        )
                                        successCount++
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // Waits one second before the next request after a non-"{}"
                                // answer, but not after the last entry.
                                if (i + 1 < clubTypes.size) {
                                    try {
                                        Thread.sleep(1000)
                                    } catch (e: InterruptedException) {
                                        // NO_OPERATION
                                    }
                                }
                            }
                        }
                    }
                    // One registered entry is enough for the code to be 1.
                    if (successCount > 0) {
                        result[0] = 1
                    }
                } else {
                    SyLog.warnWithTag("OK_web", "invalid param")
                }
            } else {
                SyLog.warnWithTag("OK_web", "request url or access token is empty")
            }
            return result
        }

        override fun onPostExecute(result: Array<Any?>) {
            if (isCancelled) {
                return
            }
            if (null == callback) {
                return
            }
            if (2 != result.size) {
                SyLog.warnWithTag("OK_web", "invalid result")
                return
            }
            @Suppress("UNCHECKED_CAST")
            results = result[1] as? Array<Triple<String, String, String>?>
            callback!!.onTaskFinished(this, result[0] as Int)
            // Cleared after the single call so the task reports at most once.
            callback = null
        }

        override fun onCancelled() {
            callback = null
        }
    }

    /**
     * FTP login details; isValid requires a non-empty host, user and password and a port above 0.
     */
    class UploadInfo {
        var host: String = ""
        var port: Int = 0
        var userId: String = ""
        var password: String = ""

        val isValid: Boolean
            get () {
                if (host.isEmpty()) {
                    return false
                }
                if (port <= 0) {
                    return false
                }
                if (userId.isEmpty()) {
                    return false
                }
                if (password.isEmpty()) {
                    return false
                }
                return true
            }

        @Throws(JSONException::class)
        fun parseJson(jsonObj: JSONObject) {
            // getString throws JSONException when a key is missing, which UploadInfoTask catches;
            // the port arrives as a string and is converted by StringUtils.parseInt.
            host = jsonObj.getString("ip")
            port = StringUtils.parseInt(jsonObj.getString("port"))
            userId = jsonObj.getString("id")
            password = jsonObj.getString("password")
        }

        override fun toString(): String {
            val sb = StringBuilder()
            // Used by UploadInfoTask's log line.
            sb.append("target:")
            sb.append(host).append("\n")
            sb.append("targetSub:").append(port).append("\n")
            sb.append("ac:").append(userId).append("\n")
            // the password is masked so it never reaches the log
            sb.append("p:").append("****")
            return sb.toString()
        }

        companion object {
        }
    }

    /**
     * Writes one thumbnail per file into FileStore.getVideoPath() at quality 50, named by
     * thumbnailFileName, replacing any existing file of that name. Returns true when at least one
     * was made. A failed file gets RESULT_FAIL_MAKE_THUMBNAIL and a null thumbnailUri.
     */
    class ThumbnailTask : ExecutorTask<Void, Void, Boolean>() {
        lateinit var srcFiles: Array<UploadFileInfo>
        lateinit var thumbnailDir: String
        var callback: TaskCallback? = null

        /**
         * Creates the thumbnail directory on the calling thread before the background work writes
         * into it.
         */
        override fun onPreExecute() {
            MyApplication.getAppContext()
            thumbnailDir = FileStore.getVideoPath()
            val pathFile = File(thumbnailDir)
            pathFile.mkdirs()
        }

        override fun doInBackground(vararg params: Void): Boolean {
            var thumbnailCount = 0
            for (fileInfo in srcFiles) {

                var thumbnailUri: Uri? = null
                val srcUri = fileInfo.fileUri
                val saveBitmap = VideoUploadHelper.createVideoThumbnail(srcUri)

                // Extraction failed for this video, so the entry is marked and skipped.
                if (null == saveBitmap) {
                    fileInfo.thumbnailUri = null
                    fileInfo.resultCode = RESULT_FAIL_MAKE_THUMBNAIL
                    continue
                }

                // The name comes from uploadFileName, which registration filled before
                // generateThumbnails started this task.
                val displayName = fileInfo.thumbnailFileName
                var os: OutputStream? = null
                try {
                    val thumnailPath = thumbnailDir + File.separator + displayName
                    SyLog.error("thumnailPath:$thumnailPath")
                    val thumbnailFile = File(thumnailPath)
                    if (thumbnailFile.exists()) {
                        thumbnailFile.delete()
                    }
                    thumbnailFile.createNewFile()
                    os = FileOutputStream(thumbnailFile)
                    saveBitmap.compress(MediaConfig.INSTANCE.compressFormat, 50, os)

                    thumbnailUri = Uri.fromFile(File(thumnailPath))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Closed outside the try so the stream is released whether the write succeeded or
                // not.
                if (null != os) {
                    try {
                        os.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                // The bitmap is recycled once written, whether or not the file was saved.
                saveBitmap.recycle()

                if (null != thumbnailUri) {
                    thumbnailCount++
                } else {
                    fileInfo.resultCode = RESULT_FAIL_MAKE_THUMBNAIL
                }
                fileInfo.thumbnailUri = thumbnailUri
            }
            return thumbnailCount > 0
        }

        override fun onPostExecute(success: Boolean) {
            if (isCancelled) {
                if (null != callback) {
                    callback = null
                }
                return
            }
            if (null == callback) {
                return
            }
            // Reports 1 when any thumbnail was made and 0 when none was; taskCallback treats 0 as
            // a failure of the whole run.
            callback!!.onTaskFinished(this, if (success) 1 else 0)
            callback = null
        }

        override fun onCancelled() {
            callback = null
        }
    }

    /**
     * Fetches the user's current video count and maximum. The result array holds the code, count
     * and max, the last two defaulting to -1. onPostExecute copies them into count and maxCount
     * before calling the callback, which reads them from the task.
     */
    class VideoInfoTask : ExecutorTask<Void, Void, Array<Int?>>() {
        lateinit var urlInfo: UrlResult
        var callback: TaskCallback? = null
        var accessToken: String = ""
        var count: Int = -1
            private set
        var maxCount: Int = -1
            private set

        override fun onPreExecute() {
            urlInfo = WebUrls.getPageUrl(R.string.url_svc__v2__my_video_info)
        }

        override fun doInBackground(vararg params: Void): Array<Int?> {
            val result = arrayOfNulls<Int>(3)
            result[0] = 0
            result[1] = -1
            result[2] = -1
            if (urlInfo.url.isNotBlank() && accessToken.isNotBlank()) {
                val requestParams = HttpRequest.RequestParams()
                requestParams.put("access_token", this@VideoInfoTask.accessToken)
                val req = HttpRequest(urlInfo.url, requestParams)
                if (req.send(this) && req.isSuccess) {
                    val resString = req.responseBody!!
                    // A "{}" body is read as a rejected access token.
                    if (resString != "{}") {
                        try {
                            val jsonObject = JSONObject(resString)
                            result[1] = jsonObject.getInt("count")
                            // If either key is missing, the exception leaves the code at 0, so
                            // checkServerStorage ignores any count that was already set.
                            result[2] = jsonObject.getInt("max_count")
                            result[0] = 1
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        result[0] = RESULT_FAIL_INVALID_ACC_TOKEN
                    }
                }
            } else {
                SyLog.warnWithTag("OK_web", "request url or access token is empty")
            }
            return result
        }

        override fun onPostExecute(result: Array<Int?>) {
            if (isCancelled) {
                if (null != callback) {
                    callback = null
                }
                return
            }
            if (null == callback) {
                return
            }
            if (3 != result.size) {
                SyLog.warnWithTag("OK_web", "invalid result")
                return
            }
            // Null entries fall back to -1, which checkServerStorage treats as a failed request.
            count = result[1]?: -1
            maxCount = result[2] ?: -1
            callback?.onTaskFinished(this@VideoInfoTask, result[0]!!)
            callback = null
        }

        override fun onCancelled() {
            callback = null
        }
    }
}
