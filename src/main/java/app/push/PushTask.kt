/*
 * Sends one push request (register, inquiry, delete or send) described by a RequestParams, and
 * turns the HTTP reply into a result code of 1 or 0. When it is constructed, RequestParams loads
 * the device id from shared preferences, and for Register also the push token. It then validates
 * the values and builds the form body. The task picks the endpoint by request type and sends with
 * 5-second timeouts in doInBackground. handleResponse sets resultCode, itemCount and
 * pushExpireTime. onPostExecute saves the expiry to the user session after a successful Register
 * and passes resultCode to the callback.
 */
package app.push

import android.content.Context
import auth.UserSession
import app.callback.TaskCallback
import app.core.ExecutorTask
import app.core.SyLog
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.util.HttpRequest

class PushTask(
    private val _param: RequestParams,
    private val callback: TaskCallback?
) : ExecutorTask<Void, Void, Void>() {

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private val timeoutMs = 5000

    /**
     * 1 when the success rule for the request type held in handleResponse, otherwise 0.
     */
    private var resultCode = 0
    /**
     * Number of entries in the last Inquiry reply, matching or not. The callback can read it.
     */
    var itemCount: Int = 0
        private set
    /**
     * Absolute expiry in epoch milliseconds from a Register reply. It stays 0 when the body is
     * empty or no positive period was parsed.
     */
    private var pushExpireTime: Long = 0

    enum class RequestType {
        Register,
        Inquiry,
        Delete,
        SendPush;

        companion object {
            /**
             * Gives a readable name for log lines. Null maps to "Unknown type".
             */
            fun toName(type: RequestType?): String {
                return when (type) {
                    Register -> "Register"
                    Inquiry -> "Inquiry"
                    Delete -> "Delete"
                    SendPush -> "SendPush"
                    else -> "Unknown type"
                }
            }
        }
    }

    class RequestParams(
        val reqType: RequestType,
        uuid: Long
    ) {
        /**
         * Holds only the single uuid passed to the constructor. Inquiry and SendPush still
         * serialize it as an array.
         */
        private var uuids: LongArray? = longArrayOf(uuid)
        private var pushMessage: String? = null
        var deviceId: String? = ""
            private set
        private var pushToken: String? = ""

        init {
            if (reqType == RequestType.SendPush) {
                SyLog.warn("invalid type:${RequestType.toName(reqType)}")
            }
            loadDeviceInfo()
        }

        private fun loadDeviceInfo() {
            val prefs = MyApplication.getAppContext().getSharedPreferences("PrefAppData", Context.MODE_PRIVATE)
            deviceId = ""
            pushToken = ""
            deviceId = prefs.getString("PkAdDeviceId", "")
            // The push token is read only for Register. Other types keep it as "".
            if (reqType == RequestType.Register) {
                pushToken = prefs.getString("PkAdPushToken", "")
            }
        }

        /**
         * Register needs a device id and a token, Delete needs a device id and SendPush needs a
         * message. Inquiry needs only a non-empty uuid list.
         */
        fun isValid(): Boolean {
            if (uuids == null || uuids!!.isEmpty()) {
                return false
            }
            when (reqType) {
                RequestType.Register -> if (deviceId.isNullOrBlank() || pushToken.isNullOrBlank()) {
                    return false
                }
                RequestType.Delete -> if (deviceId.isNullOrBlank()) {
                    return false
                }
                RequestType.SendPush -> if (pushMessage.isNullOrBlank()) {
                    return false
                }
                else -> Unit
            }
            return true
        }

        /**
         * Register and Delete send the first uuid with device_id and push_type fcm. Inquiry and
         * SendPush send uuids as a JSON array of strings, so uuid 42 becomes ["42"].
         */
        fun buildRequestBody(): HttpRequest.RequestParams {
            val params = HttpRequest.RequestParams()
            when (reqType) {
                RequestType.Register -> {
                    params.put("uuid", uuids!![0])
                    params.put("device_id", deviceId)
                    params.put("push_token", pushToken)
                    params.put("push_type", "fcm")
                }
                RequestType.Delete -> {
                    params.put("uuid", uuids!![0])
                    params.put("device_id", deviceId)
                    params.put("push_type", "fcm")
                }
                RequestType.SendPush -> {
                    val array = JSONArray()
                    for (uuid in uuids!!.indices) {
                        array.put(uuids!![uuid].toString())
                    }
                    params.put("uuids", array.toString())
                    params.put("push_message", pushMessage)
                }
                RequestType.Inquiry -> {
                    val array = JSONArray()
                    for (uuid in uuids!!.indices) {
                        array.put(uuids!![uuid].toString())
                    }
                    params.put("uuids", array.toString())
                }
            }

            return params
        }
    }

    /**
     * The when covers all four types, so it needs no else branch. The URL comes from the string
     * resource for that type.
     */
    private fun buildUrl(): String {
        val resId = when (_param.reqType) {
            RequestType.Register -> R.string.url_svc__kakao_v2_push_register
            RequestType.Inquiry -> R.string.url_svc__kakao_v2_push_inquiry
            RequestType.Delete -> R.string.url_svc__kakao_v2_push_delete
            RequestType.SendPush -> R.string.url_svc__kakao_v2_push_send
        }
        return WebUrls.getPageUrl(resId).url
    }

    protected override fun doInBackground(vararg params: Void): Void? {
        // Invalid parameters report resultCode 0 without any network request.
        if (!_param.isValid()) {
            SyLog.warn("invalid param:${_param.buildRequestBody()}")
            resultCode = 0
            return null
        }

        val url = buildUrl()
        val request = HttpRequest(url, _param.buildRequestBody()).apply {
            setConnectTimeout(timeoutMs)
            setReadTimeout(timeoutMs)
        }
        request.send()
        handleResponse(request.responseCode, request.responseBody)

        return null
    }

    private fun handleResponse(statusCode: Int, body: String?) {
        // Resetting first means every branch that finds no success reports 0.
        resultCode = 0
        when (_param.reqType) {
            RequestType.Register -> {
                if (body == null || body.isBlank()) {
                    pushExpireTime = 0
                    return
                }

                try {
                    // Assume expiration time is given in days
                    val expiration = body.toLong()

                    val validExpiration = when {
                        // Worked cases: "45" or "-1" gives 30 days, "7" gives 6, "1" stays 1, and
                        // "0" or "-5" pass through unchanged.
                        expiration == -1L || expiration > 30 -> 30L // -1 or more than 30 days: 30 days
                        expiration > 1 -> expiration - 1 // Shorter expiration
                        else -> expiration
                    }

                    // Only a period of at least one day counts as success. For example, 6 days
                    // adds 518,400,000 ms to the current time.
                    if (validExpiration >= 1) {
                        pushExpireTime = System.currentTimeMillis() + validExpiration * 86400000L
                        resultCode = 1 // Success
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()

                    // A non-numeric body is parsed as a JSON object and its msg field is logged.
                    // resultCode stays 0.
                    try {
                        val json = JSONObject(body)
                        val errorMessage = json.getString("msg")
                        if (!errorMessage.isNullOrBlank()) {
                            SyLog.warn("register push error:$errorMessage")
                        }
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }
                }
            }

            RequestType.Inquiry -> {
                if (!body.isNullOrBlank()) {
                    try {
                        val jsonArray = JSONArray(body)
                        itemCount = jsonArray.length()
                        for (i in 0 until itemCount) {
                            try {
                                val item = jsonArray.getJSONObject(i)
                                val pushType = item.getString("push_type")
                                // Success needs one entry whose push_type is gcm or fcm and whose
                                // device_id equals this device's. An entry missing either key
                                // throws and is skipped. The loop stops at the first match.
                                if (pushType in arrayOf("gcm", "fcm") && _param.deviceId == item.getString("device_id")) {
                                    resultCode = 1
                                    break
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            RequestType.Delete -> {
                // Delete succeeds only on status 200 with an empty body. Any body, even with a
                // 200, counts as failure.
                if (statusCode == 200 && (body == null || body.isBlank())) {
                    resultCode = 1
                }
            }

            RequestType.SendPush -> {
                if (statusCode == 200 && (body == null || body.isBlank())) {
                    resultCode = 1
                } else if (body != null) {
                    try {
                        val json = JSONObject(body)
                        val errorMessage = json.getString("msg")
                        SyLog.warn("send push error:$errorMessage")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    protected override fun onPostExecute(result: Void?) {
        if (isCancelled) return

        // The expiry is stored only for a successful Register, and only while the session holds
        // valid user data.
        if (
            _param.reqType == RequestType.Register
            && UserSession.getInstance().isUserDataValid
            && resultCode == 1
        ) {
            UserSession.getInstance().setKakaoPushExpireTime(pushExpireTime)
        }

        callback?.onTaskFinished(this, resultCode)
    }
}
