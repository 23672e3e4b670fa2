/*
 * Refreshes the signed-in member's profile from the server on a background executor and writes it
 * into UserSession. loadUserInfo requests the user-info URL and parses the response into a
 * LoginUserResult. deliverResult stores that result, updates the shared lastFetchTime, and applies
 * the result to the session only when it succeeded and the session still holds valid user data.
 * requestIfStale in the companion uses lastFetchTime, which TokenLoginTask also sets, to throttle
 * refreshes.
 */
package auth

import app.callback.TaskCallback
import app.core.ExecutorTask
import app.core.Logger2
import app.model.LoginUserResult
import app.util.DateUtils
import app.web.ApiHeaderRequest
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebManager
import org.json.JSONObject

class UserInfoTask : ExecutorTask<Void, Void, Any> {

    /**
     * onCancelled clears this, so a cancelled task keeps no reference to the listener.
     */
    private var listener: TaskCallback? = null

    private val url: String by lazy {
        WebManager.buildUrl(R.string.url_svc__v2__get_login_user_info_v2)
    }

    var result = LoginUserResult()

    constructor(listener: TaskCallback?) {
        this.listener = listener
    }

    /**
     * Each failure returns the fresh result without setting isSuccess; only the last step of the
     * success path sets it.
     */
    protected fun loadUserInfo(vararg params: Void?): LoginUserResult {
        val result = LoginUserResult()

        val request = ApiHeaderRequest(url, null)
        if (!request.send() || !request.isSuccess) {
            Logger2.warn("fail : response")
            return result
        }

        val response = request.responseBody
        if (response.isNullOrBlank()) {
            return result
        }

        try {
            val json = JSONObject(response)
            val resultCode = if (json.has("result_code")) json.getInt("result_code") else -1
            if (resultCode != 1) {
                return result
            }

            if (json.has("auto_reg_game_friend")) {
                val iAutoRegGameFriend = json.getInt("auto_reg_game_friend")
                result.autoRegGameFriend = (iAutoRegGameFriend == 1)
            }

            // A missing home_nick or nickname throws here, so fields read above may already be
            // filled while isSuccess is still unset.
            result.homeNick = json.getString("home_nick")
            result.nickName = json.getString("nickname")
            result.point = if (json.has("point")) json.getInt("point") else 0
            result.coin = if (json.has("coin")) json.getInt("coin") else 0
            result.profileUrl = if (json.has("profile_url")) json.getString("profile_url") else ""
            result.profileTime = if (json.has("profile_time")) json.getLong("profile_time") else 0L
            result.shopUdrManagertype = if (json.has("shop_udr_manager_type")) json.getInt("shop_udr_manager_type") else 0
            result.isUdrLessonsPro = if (json.has("is_lesson_pro")) json.getBoolean("is_lesson_pro") else false

            result.resultCode = resultCode
            result.isSuccess = true

        } catch (e: Exception) {
            Logger2.warn("fail : parsing")
            e.printStackTrace()
        }

        return result
    }

    override fun onCancelled() {
        listener = null
    }

    override fun doInBackground(vararg params: Void?): Any? {
        return loadUserInfo(*params)
    }

    override fun onPostExecute(result: Any?) {
        deliverResult(result as LoginUserResult)
    }

    protected fun deliverResult(result: LoginUserResult) {
        if (isCancelled) return

        // This is updated even for a failed fetch, which also holds back retries through
        // requestIfStale.
        lastFetchTime = System.currentTimeMillis()

        this.result = result

        if (result.isSuccess && UserSession.getInstance().isUserDataValid) {
            val session = UserSession.getInstance()
            session.saveAutoRegGameFriend(result.autoRegGameFriend)
            session.applyMemberInfo(result)
        }

        listener?.onTaskFinished(this, if (result.isSuccess) 1 else 0)
    }

    companion object {
        var lastFetchTime = 0L

        /**
         * Starts a fetch and returns true only when user data is valid and at least
         * DateUtils.MINUTE_MILLIS has passed since lastFetchTime; because lastFetchTime starts at
         * 0, the first call passes the time check.
         */
        fun requestIfStale(listener: TaskCallback?): Boolean {
            if (!UserSession.getInstance().isUserDataValid) return false
            if (System.currentTimeMillis() - lastFetchTime < DateUtils.MINUTE_MILLIS) return false
            UserInfoTask(listener).execute()
            return true
        }
    }

}
