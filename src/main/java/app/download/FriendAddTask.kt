/*
 * Registers target as a friend on the server and, on success, mirrors the returned record into the
 * local friend table. onPreExecute resolves the URL and reads the session user id. doInBackground
 * posts target.serverId and replaces any local row with the returned number. handleResult notifies
 * HandlerRegistry on success and passes the code and target to the listener. The code is 0 only
 * when the server answers result_code 1 with a no field and the local insert succeeds; every other
 * path yields 1.
 */
package app.download

import app.chat.message.Friend
import app.chat.message.FriendDao
import app.core.ExecutorTask
import app.util.HttpRequest.RequestParams
import app.web.ApiHeaderRequest
import auth.UserSession
import app.common2.HandlerRegistry
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONObject

class FriendAddTask(
    private val target: Friend,
    private val listener: ResultListener?
) : ExecutorTask<Void, Void, Int>() {

    private lateinit var requestInfo: WebUrls.UrlResult
    private var userId = ""

    override fun onPreExecute() {
        requestInfo = WebUrls.getPageUrl(R.string.url_svc__friends__add_frirend_relationship_v2)
        val userSession = UserSession.getInstance()
        userId = userSession.userId
    }

    /**
     * 0: 친구 추가 성공, 1: 실패
     */
    override fun doInBackground(vararg voids: Void?): Int {
        var resultCode: Int
        val requestParams: RequestParams

        requestParams = RequestParams()
        //친구 등록할 서버상의 친구 ID
        requestParams.put("friend_id", target.serverId)

        val request = ApiHeaderRequest(requestInfo.url, requestParams)

        // Starts as failure, so network errors, bad JSON or a missing field all fall through to 1.
        resultCode = 1

        if (request.send(this)) {
            if (request.isSuccess) {

                try {
                    val responseBody = request.responseBody
                    val json = JSONObject(responseBody)
                    // A missing result_code becomes -1, which is handled like any reply other than
                    // 1.
                    val responseCode = if (json.has("result_code")) json.getInt("result_code")
                    else -1

                    if (responseCode == 1) {
                        if (json.has("no")) {
                            // no arrives as a string. "123" parses, but a value outside the Int
                            // range throws and is caught below, leaving 1.
                            val friendNo = Integer.parseInt(
                                json.getString("no")
                            ).toLong()
                            val dao = FriendDao()

                            // Deleting first keeps a single local row per friend number even if
                            // the friend was already stored.
                            if (dao.hasFriend(friendNo)) {
                                //이미 추가 되어 있으면 이전 정보 지우기
                                dao.deleteFriend(friendNo)
                            }

                            val created = Friend(1)
                            created.updateFromServer(friendNo, json)

                            if (dao.insertFriend(created)) {
                                resultCode = 0
                            }
                        }

                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        return resultCode
    }

    override fun onPostExecute(result: Int) {
        handleResult(result)
    }

    private fun handleResult(result: Int) {
        if (isCancelled) {
            return
        }

        if (result == 0) {
            // The notification is sent only for a successful add; the listener below runs in both
            // cases.
            HandlerRegistry.getInstance().notifyOne(34, null)
        }

        listener?.onResult(result, target)
    }

    interface ResultListener {
        fun onResult(resultCode: Int, added: Friend)
    }

}
