/*
 * Removes this device's push registration for a user and, once the server lists no devices left
 * for that user, sends a push logout for that user. onPreExecute reads the stored device id and
 * the three endpoint URLs into fields. doInBackground then uses those fields to run the delete,
 * inquiry and logout requests in that order. The callback receives code 1 whenever the task was
 * not cancelled, whatever the requests returned.
 */
package app.push

import android.content.Context
import app.callback.TaskCallback
import app.core.ExecutorTask
import app.core.SyLog
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONArray
import org.json.JSONException
import app.util.HttpRequest

class PushCleanupTask(
    private val uuid: Long,
    private val callback: TaskCallback?
) : ExecutorTask<Void, Void, Void>() {
    private var deviceId: String = ""
    private var deleteUrl: String? = null
    private var inquiryUrl: String? = null
    private var logoutUrl: String? = null

    override fun onPreExecute() {
        val prefs = MyApplication.getAppContext().getSharedPreferences("PrefAppData", Context.MODE_PRIVATE)
        deviceId = prefs.getString("PkAdDeviceId", "") ?: ""
        deleteUrl = WebUrls.getPageUrl(R.string.url_svc__kakao_v2_push_delete).url
        inquiryUrl = WebUrls.getPageUrl(R.string.url_svc__kakao_v2_push_inquiry).url
        logoutUrl = WebUrls.getPageUrl(R.string.url_svc__push_logout).url
    }

    protected override fun doInBackground(vararg params: Void): Void? {
        // With a zero uuid or no stored device id, nothing is sent, and onPostExecute still
        // reports 1 to the callback.
        if (uuid == 0L || deviceId.isBlank()) {
            SyLog.info("invalid param")
            return null
        }
        var queryString = "uuid=$uuid&device_id=$deviceId&push_type=fcm"
        // The delete reply is not read. The inquiry below decides whether to go on.
        HttpRequest(deleteUrl!!, queryString).send()
        val inquiryParams = HttpRequest.RequestParams().apply {
            put("uuids", JSONArray().apply {
                put(uuid.toString())
            }.toString())
        }
        val request = HttpRequest(inquiryUrl!!, inquiryParams)
        request.send()
        if (!request.isSuccess) {
            SyLog.info("push search fail")
            return null
        }
        var count = 0
        try {
            // Entries without a device_id key are not counted. If the body is not a JSON array,
            // the outer catch leaves count at 0, so the logout still goes out. For example,
            // [{"device_id":"x"},{}] gives count 1 and the task stops before the logout.
            val jsonArray = JSONArray(request.responseBody!!)
            for (i in 0 until jsonArray.length()) {
                try {
                    val item = jsonArray.getJSONObject(i)
                    if (item.has("device_id")) {
                        count++
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (count > 0) {
            SyLog.info("push is not empty($count)")
            return null
        }
        queryString = "mb_no=$uuid"
        HttpRequest(logoutUrl!!, queryString).send()
        return null
    }

    protected override fun onPostExecute(result: Void?) {
        if (isCancelled) return
        callback?.onTaskFinished(this, 1)
    }
}
