/*
 * Exchanges a stored login token for an access token and the member's profile data on a background
 * executor. doTokenLogin posts the token to the token-login URL through ApiHeaderRequest, reads
 * result_code and fills a LoginUserResult, caching recent_cc_id as a side effect on success.
 * deliverResult keeps that result in the public result field, stamps UserInfoTask.lastFetchTime so
 * an immediate profile refresh is skipped, and reports 1 or 0 to the listener.
 */
package auth

import app.callback.TaskCallback
import app.core.ExecutorTask
import app.download.RecentCcCache
import app.model.LoginUserResult
import app.util.HttpRequest
import app.web.ApiHeaderRequest
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebManager
import org.json.JSONObject

class TokenLoginTask(
    private val loginToken: String,
    private val listener: TaskCallback?
) : ExecutorTask<Void, Void, Any>() {

    private val url: String by lazy {
        WebManager.buildUrl(R.string.url_svc__v2__token_login_v3)
    }

    /**
     * Only deliverResult replaces this, and it does so before calling the listener, so the
     * listener can read the delivered result through the task it receives.
     */
    var result = LoginUserResult()

    override fun doInBackground(vararg params: Void?): Any? = doTokenLogin(*params)

    override fun onPreExecute() {
        // build the lazy url before the background work starts
        url
    }

    override fun onPostExecute(result: Any?) {
        deliverResult(result as LoginUserResult)
    }

    protected fun doTokenLogin(vararg params: Void?): LoginUserResult {
        val result = LoginUserResult()

        // A blank token fails at once and no request is sent.
        if (loginToken.isBlank()) {
            result.loginResult = SessionValidator.LoginResult.FAIL_TLR_STEP__INVALIDE_PARAM
            return result
        }

        val urlParams = HttpRequest.RequestParams().apply {
            put("login_token", loginToken)
        }
        val request = ApiHeaderRequest(url, urlParams)
        if (!request.send() || !request.isSuccess) {
            result.loginResult = SessionValidator.LoginResult.FAIL_TLR_STEP__RESPONSE
            return result
        }

        try {
            val response = request.responseBody!!
            val json = JSONObject(response)
            val code = if (json.has("result_code")) json.getInt("result_code") else -1
            when (code) {
                -207, -206, -202, -201 -> {
                    result.loginResult = SessionValidator.LoginResult.FAIL_TLR_STEP__INVALID_LOGIN_TOKEN
                    result.resultCode = code
                }
                -204 -> {
                    result.loginResult = SessionValidator.LoginResult.FAIL_TLR_STEP__DEACTIVATE_ACCOUNT
                    result.resultCode = code
                }
                1 -> {
                    val accessToken = if (json.has("access_token")) json.getString("access_token") else null
                    // Code 1 without a usable access_token is treated as an invalid token rather
                    // than as success.
                    if (accessToken.isNullOrBlank()) {
                        result.loginResult = SessionValidator.LoginResult.FAIL_TLR_STEP__INVALID_LOGIN_TOKEN
                    } else {
                        result.accessToken = accessToken
                        if (json.has("auto_reg_game_friend")) {
                            result.autoRegGameFriend = (json.getInt("auto_reg_game_friend") == 1)
                        }
                        if (json.has("upload_max")) {
                            result.onceUploadMaxCount = json.getInt("upload_max")
                        }
                        // home_nick and nickname are required: getString throws when either is
                        // missing, and the catch below turns that into PARSING.
                        result.homeNick = json.getString("home_nick")
                        result.nickName = json.getString("nickname")
                        result.point = if (json.has("point")) json.getInt("point") else 0
                        result.coin = if (json.has("coin")) json.getInt("coin") else 0
                        result.memberType = if (json.has("member_type")) json.getInt("member_type") else -1
                        result.profileUrl = if (json.has("profile_url")) json.getString("profile_url") else ""
                        result.profileTime = if (json.has("profile_time")) json.getLong("profile_time") else 0L
                        result.shopUdrManagertype = if (json.has("shop_udr_manager_type")) json.getInt("shop_udr_manager_type") else 0
                        result.isUdrLessonsPro = if (json.has("is_lesson_pro")) json.getBoolean("is_lesson_pro") else false
                        // The cache is written only when the key is present, so an absent key
                        // leaves it untouched by this call.
                        if (json.has("recent_cc_id")) RecentCcCache.cacheRecentCcId(json.getLong("recent_cc_id"))
                        result.isSuccess = true
                        result.loginResult = SessionValidator.LoginResult.SUCCESS
                        result.resultCode = code
                    }
                }
                else -> {
                    result.loginResult = SessionValidator.LoginResult.FAIL_TLR_STEP__RC_OTHERS
                    result.resultCode = code
                }
            }
        } catch (e: Exception) {
            result.loginResult = SessionValidator.LoginResult.FAIL_TLR_STEP__PARSING
            result.resultCode = -1
            e.printStackTrace()
        }

        return result
    }

    protected fun deliverResult(result: LoginUserResult) {
        if (isCancelled) return
        this.result = result
        // This is stamped on every delivery, success or not, so UserInfoTask.requestIfStale
        // declines to fetch again until DateUtils.MINUTE_MILLIS has passed.
        UserInfoTask.lastFetchTime = System.currentTimeMillis()
        listener?.onTaskFinished(this, if (result.isSuccess) 1 else 0)
    }
}
