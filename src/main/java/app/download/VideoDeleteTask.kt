/*
 * Asks the video server to delete the swing video identified by videoIndex and reports 1 or 0 to
 * the listener. onPreExecute builds the URL by joining two string resources. doInBackground posts
 * access_token and video_index and decodes the reply into a success count. handleResult forwards
 * that count unless the task was cancelled.
 */
package app.download

import app.callback.TaskCallback
import app.core.ExecutorTask
import app.core.SyLog
import app.util.HttpRequest
import app.util.StringUtils
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kotlin.text.Charsets

class VideoDeleteTask(
    private val accessToken: String,
    private val videoIndex: Long,
    private val listener: TaskCallback?
) : ExecutorTask<Void, Void, Int>() {

    private lateinit var videoDeleteUrl: String

    override fun onPreExecute() {

        videoDeleteUrl = MyApplication.getAppContext().getString(R.string.url__server_video) +
            MyApplication.getAppContext().getString(R.string.url_svc__v2__delete_my_swing_video)
    }

    override fun doInBackground(vararg voids: Void?): Int {
        // A blank token returns 0 without sending any request.
        if (accessToken.isBlank()) {
            SyLog.debug("access token is empty")
            return 0
        }

        var successCount = 0

        val requestParams = HttpRequest.RequestParams()
        requestParams.put("access_token", accessToken)
        requestParams.put("video_index", videoIndex)

        val request = HttpRequest(videoDeleteUrl, requestParams)

        if (request.send(this)) {
            if (request.isSuccess) {
                //1:성공
                try {
                    // The body is decoded with StringUtils.decode before parsing. Only a decoded
                    // value of exactly 1 counts as success; any decode or parse error leaves 0.
                    val body = StringUtils.decode(request.responseBody!!, StringUtils.defaultKey())
                    val resultCode = Integer.parseInt(body)
                    successCount = if (resultCode == 1) 1 else 0

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return successCount
            }
        }

        return 0
    }

    override fun onPostExecute(result: Int) {
        handleResult(result)
    }

    private fun handleResult(successCount: Int) {
        if (isCancelled) {
            return
        }

        listener?.onTaskFinished(this, successCount)
    }

}
