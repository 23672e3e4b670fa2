/*
 * Completes a QR authorization by polling a server with values taken from a UdrkQrDecoder, then
 * maps the server's result code to a LoginResult and a message. onPreExecute reads the request URL
 * and the session access token before doInBackground runs. doInBackground checks the values and
 * repeats the request until it gets a nonzero result or the deadline passes. onPostExecute stores
 * resultCode and message, then calls the finish listener, which reads them through the getters.
 */
package app.qr

import app.callback.TaskCallback
import app.core.ExecutorTask
import app.util.HttpRequest
import auth.UserSession
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONException
import org.json.JSONObject

class UdrkAuthTask(
        qrDecoder: UdrkQrDecoder,
        private val _finishTaskListener: TaskCallback
) : ExecutorTask<Void, Void, Int>() {
    private var accessToken = ""
    private val taskType = qrDecoder.getTaskType()
    private val taskId = qrDecoder.getTaskId()
    private val authCode = qrDecoder.getAuthCode()
    /**
     * The deadline is fixed at construction, 16 seconds ahead, so any time spent before execution
     * shortens the polling window.
     */
    private val expireTime = System.currentTimeMillis() + 16 * 1000

    private var message = ""
    private var resultCode = QrLoginHelper.LoginResult.FAIL_UNKNOWN

    private lateinit var _reqUrlInfo: WebUrls.UrlResult

    fun getResultCode(): QrLoginHelper.LoginResult {
        return resultCode
    }

    fun getMessage(): String {
        return message
    }

    /**
     * Returns 0 when the send fails, the response is not a success, the body is not valid JSON or
     * it lacks result_code; the poll loop treats 0 as no answer yet. A body of exactly "{}" gives
     * -999.
     */
    private fun requestAuth(): Int {
        var resultCode = 0

        HttpRequest.RequestParams().apply {
            put("access_token", accessToken)
            put("qr_auth_task_type", taskType)
            put("qr_auth_task_id", taskId)
            put("qr_auth_code", authCode)
        }.also {
            // The access token is masked in the log while the other parameters are written as they
            // are.
            QrLoginHelper.instance.logMessage("""access_token:***, qr_auth_task_type:$taskType, qr_auth_task_id:$taskId, qr_auth_code:$authCode""")
        }.let { params ->
            HttpRequest(_reqUrlInfo.url, params).apply {
                if (_reqUrlInfo.external) {
                    markExternal()
                }

                if (send() &&
                        isSuccess
                ) {
                    responseBody!!.also { response ->
                        QrLoginHelper.instance.logMessage("response : $response")

                        if (response == "{}") {
                            resultCode = -999
                        } else {
                            try {
                                resultCode = JSONObject(response).getInt("result_code")
                            } catch (e: JSONException) {
                                QrLoginHelper.instance.logMessage(e.localizedMessage)
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }

        return resultCode
    }

    override fun doInBackground(vararg params: Void?): Int {
        var count = 0
        var resultCode = 0

        // The same checks UdrkQrDecoder applies; failing any of them sends no request and returns
        // -1.
        if (accessToken.isNotBlank() &&
                taskType in QrLoginHelper.AppCredentials.instance.getAppIds() &&
                taskId.length == 32 &&
                authCode > 0
        ) {
            // poll every 3 seconds until the server answers with a result or the time runs out
            while (!isCancelled &&
                    expireTime >= System.currentTimeMillis()
            ) {
                try {
                    count++
                    resultCode = requestAuth()

                    if (resultCode != 0) {
                        break
                    }

                    // With instant responses, requests go out at about 0, 3, 6, 9, 12 and 15
                    // seconds; the next wake at 18 is past the deadline, so at most six requests
                    // are made.
                    Thread.sleep(3 * 1000)
                } catch (e: InterruptedException) {
                    // An interrupt, such as one from cancel(true), ends polling and keeps the last
                    // result.
                    break
                }
            }

            QrLoginHelper.instance.apply {
                logMessage("total request count : $count")
                logMessage("final result code : $resultCode")
            }
        } else {
            QrLoginHelper.instance.logMessage(
                    """invalid param : {access_token:${if (accessToken.isBlank()) "" else "***"}, qr_auth_task_type:$taskType, qr_auth_task_id:$taskId, qr_auth_code:$authCode}"""
            )

            resultCode = -1
        }

        return resultCode
    }

    /**
     * Cancellation wins over any result. -102 keeps FAIL_UNKNOWN but gets its own text, and every
     * unlisted code, including 0 on timeout and -1 for invalid values, gets the generic failure
     * text.
     */
    override fun onPostExecute(result: Int) {
        super.onPostExecute(result)

        var resultBase = QrLoginHelper.LoginResult.FAIL_UNKNOWN
        val message = when {
            isCancelled -> {
                resultBase = QrLoginHelper.LoginResult.STOP
                R.string.udrk_auth__msg_auth_cancel
            }

            result == 1 -> {
                resultBase = QrLoginHelper.LoginResult.SUCCESS
                R.string.udrk_auth__msg_auth_success
            }

            // The empty response (-999) is reported as INVALID_ACC_TOKEN, with the invalid-token
            // text.
            result == -999 -> {
                resultBase = QrLoginHelper.LoginResult.INVALID_ACC_TOKEN
                R.string.udrk_auth__msg_auth_fail_invalid_acc_token
            }

            result == -111 -> {
                resultBase = QrLoginHelper.LoginResult.ALREADY_LOGGED_IN
                R.string.udrk_auth__msg_auth_fail_already_login
            }

            result == -102 -> {
                R.string.udrk_auth__msg_assign_login_fail_one_day_once
            }

            else -> {
                R.string.udrk_auth__msg_auth_fail
            }
        }

        this.resultCode = resultBase
        val context = MyApplication.instance.applicationContext
        this.message = if (message == -1) {
            context.getString(R.string.udrk_auth__msg_auth_fail) + "(" + result + ")"
        } else {
            context.getString(message)
        }

        // Always passes taskId 0; the listener reads the outcome through getResultCode and
        // getMessage.
        _finishTaskListener.onTaskFinished(this, 0)
    }

    override fun onPreExecute() {
        super.onPreExecute()

        // Must run before doInBackground, which reads the lateinit URL in requestAuth and requires
        // a nonblank token.
        _reqUrlInfo = WebUrls.getPageUrl(R.string.url_svc__v2__udrk_qr_auth_request)
        accessToken = UserSession.getInstance().accessToken
    }
}
