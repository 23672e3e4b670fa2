/*
 * Signs a user in with an id and password on a background executor and passes a LoginResult to an
 * optional callback. doInBackground runs doLogin, which checks the input, encrypts both fields
 * with a timestamp suffix when a cipher is available, posts them to the login URL and maps the
 * response's result_code to a SessionValidator.LoginResult. onPostExecute then hands that result
 * to deliverResult, which drops it if the task was cancelled. Each failure path returns early with
 * only loginResult, and sometimes resultCode, set, so isSuccess stays false unless the whole
 * success path finishes.
 */
package auth

import app.core.ExecutorTask
import app.core.IntParser
import app.util.DateUtils
import app.util.HttpRequest
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONObject

class LoginTask(
    private val loginId: String,
    private val loginPwd: String,
    private val callback: LoginCallback?
) : ExecutorTask<Void, Void, Any>() {

    /**
     * Receives the finished task together with its result in the post-execute step, and is not
     * called for a cancelled task.
     */
    interface LoginCallback {
        fun onLoginFinished(task: LoginTask, result: LoginResult)
    }

    /**
     * doLogin fills this mutable holder step by step; the defaults mark an unknown failure with
     * resultCode -1, and the member fields are set only on success.
     */
    data class LoginResult(
        var isSuccess: Boolean = false,
        var loginResult: SessionValidator.LoginResult = SessionValidator.LoginResult.FAIL_UNKNOWN,
        var resultCode: Int = -1,

        var mbId: String = "",
        var mbNo: Long = -1,
        var loginToken: String = "",
        var loginTokenExpireTime: Long = 0
    ) {
        override fun toString(): String = """
                    isSuccess:$isSuccess, loginResult:$loginResult, resultCode:$resultCode,
                    mbId:$mbId, mbNo:$mbNo,
                    loginToken:$loginToken, loginTokenExpireTime:${DateUtils.describeTimestamp(loginTokenExpireTime)}
                """.trimIndent()
    }

    protected fun doLogin(vararg params: Void?): LoginResult {
        val result = LoginResult()

        // Blank input fails before any network call and leaves resultCode at -1.
        if (loginId.isBlank() || loginPwd.isBlank()) {
            result.loginResult = SessionValidator.LoginResult.FAIL_LR_STEP__INVALIDE_PARAM
            return result
        }

        var tempId = loginId
        var tempPw = loginPwd
        try {
            val cipher = AppConfig.getCipher("Default")
            cipher?.let {
                // payload
                val curTime = System.currentTimeMillis()
                // The same curTime is appended to both values, after a space, before encryption,
                // so the id and password carry one shared timestamp.
                tempId = it.encrypt(loginId + " " + curTime)
                tempPw = it.encrypt(loginPwd + " " + curTime)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // run login request
        val params = HttpRequest.RequestParams().apply {
            put("mb_id", tempId)
            put("mb_password", tempPw)
        }
        val retInfo = WebUrls.getPageUrl(R.string.url_svc__v2__login_new)
        val request = HttpRequest(retInfo.url, params).apply {
            if (retInfo.external) markExternal()
        }
        if (!request.send() || !request.isSuccess) {
            result.loginResult = SessionValidator.LoginResult.FAIL_LR_STEP__RESPONSE
            return result
        }

        try {
            val response = request.responseBody!!
            val json = JSONObject(response)
            // A missing result_code yields -1, which is neither an account error nor 1, so it
            // lands in the RC_OTHERS branch.
            val resultCode = if (json.has("result_code")) IntParser.parseIntOrZero(json.getString("result_code")) else -1
            if (resultCode == -102 || resultCode == -101) {
                result.loginResult = SessionValidator.LoginResult.FAIL_LR_STEP__RC_INVALID_ACCOUNT
                result.resultCode = resultCode
                return result
            }
            if (resultCode != 1) {
                result.loginResult = SessionValidator.LoginResult.FAIL_LR_STEP__RC_OTHERS
                result.resultCode = resultCode
                return result
            }

            val mb_no = if (json.has("mb_no")) json.getLong("mb_no") else 0L
            val token = if (json.has("login_token")) json.getString("login_token") else ""
            // The value is scaled by 1000 and truncated, so 1.5 becomes 1500; an absent key gives
            // 0.
            val exp = if (json.has("token_expire_time")) (json.getDouble("token_expire_time") * 1000).toLong() else 0L
            // Even with result_code 1, the parsed member number, token and expiry must pass
            // SessionValidator, or the result becomes RC_OTHERS with resultCode -1.
            if (!SessionValidator.INSTANCE.isValidLogin(loginId, mb_no, token, exp)) {
                result.loginResult = SessionValidator.LoginResult.FAIL_LR_STEP__RC_OTHERS
                result.resultCode = -1
                return result
            }

            // success...
            result.apply {
                isSuccess = true
                loginResult = SessionValidator.LoginResult.SUCCESS
                this.resultCode = resultCode
                // mbId is the id the user typed, not a value read from the response.
                mbId = loginId
                mbNo = mb_no
                loginToken = token
                loginTokenExpireTime = exp
            }
        } catch (e: Exception) {
            // Also reached when responseBody is null, because the !! above throws inside this
            // try.
            result.loginResult = SessionValidator.LoginResult.FAIL_LR_STEP__PARSING
            result.resultCode = -1
            e.printStackTrace()
        }

        return result
    }

    override fun doInBackground(vararg params: Void?): Any? {
        return doLogin(*params)
    }

    override fun onPostExecute(result: Any?) {
        // The cast holds because doInBackground only ever returns the LoginResult built by
        // doLogin.
        deliverResult(result as LoginResult)
    }

    protected fun deliverResult(result: LoginResult) {
        if (isCancelled) return
        callback?.onLoginFinished(this, result)
    }
}
