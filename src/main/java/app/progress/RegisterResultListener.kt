/*
 * Receives the RegisterVideoTask result for MyVideoUploader. When every selected video got a
 * registration entry, it copies each returned video path, thumbnail path and file name into the
 * matching uploadFiles entry by index, then calls generateThumbnails to start the next stage.
 * Every other outcome ends the run through postFinish.
 */
package app.progress

import android.os.AsyncTask
import app.callback.TaskCallback
import app.media.VideoUploadHelper
import app.progress.MyVideoUploader.Companion.RESULT_FAIL_INVALID_ACC_TOKEN
import app.progress.MyVideoUploader.Companion.RESULT_FAIL_INVALID_STATE
import app.progress.MyVideoUploader.Companion.RESULT_FAIL_REQ_REGISTER_VIDEO_INFO
import app.progress.MyVideoUploader.RegisterVideoTask

class RegisterResultListener(private val uploader: MyVideoUploader) : TaskCallback {

    override fun onTaskFinished(task: AsyncTask<*, *, *>?, result: Int) {
        uploader.runningTasks.remove(task)

        if (result == RESULT_FAIL_INVALID_ACC_TOKEN) {
            uploader.postFinish(result)
            return
        }

        var registerTaskResult: Array<Triple<String, String, String>?>? = null

        if (result == 1 && (task is RegisterVideoTask)) {
            registerTaskResult = task.results
        }

        // A task still tracked here means overlapping work, so the run ends as INVALID_STATE.
        if (uploader.runningTasks.isNotEmpty()) {
            uploader.postFinish(RESULT_FAIL_INVALID_STATE)

        } else if (registerTaskResult == null
            || registerTaskResult.isEmpty()
            || registerTaskResult.size != uploader.uploadFiles.size) {
            uploader.postFinish(RESULT_FAIL_REQ_REGISTER_VIDEO_INFO)

        } else {
            uploader.remoteDir = VideoUploadHelper.currentYearMonth()

            // Entries are matched by index, so results must be in the same order as uploadFiles.
            for (i in uploader.uploadFiles.indices) {
                val resultInfo = registerTaskResult[i]!!
                uploader.uploadFiles[i].videoPath = resultInfo.first
                uploader.uploadFiles[i].thumbnailPath = resultInfo.second
                uploader.uploadFiles[i].uploadFileName = resultInfo.third
            }
            uploader.generateThumbnails()
        }
    }
}
