/*
 * Looks up friend candidates matching a keyword by requesting successive result pages from a
 * search endpoint on a background thread, then hands the outcome to a callback on completion.
 * onPreExecute must run first, because it sets the request URL and creates the profile directory.
 * doInBackground loops over pages and feeds each response body to parseResponse. That parser adds
 * friends to the shared friendList and overwrites totalPage and page with the latest page's
 * values. onPostExecute reports 0 for success or 1 for failure, along with everything collected,
 * unless the task was cancelled.
 */
package app.download

import android.text.TextUtils
import app.web.ApiHeaderRequest
import app.core.ExecutorTask
import app.core.SyLog
import app.chat.message.Friend
import app.util.HttpRequest
import java.io.File
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.common.FileStore
import app.common.InputSanitizer

class FriendSearchTask(
    private val _keyword: String,
    private var req_page: Int,
    private val olTaskFinish: SearchCallback
) : ExecutorTask<Void, Void, Int>() {
    
    interface SearchCallback {
        fun onResult(result: Int, totalPage: Int, page: Int, friendList: List<Friend>)
    }
    
    /**
     * Set in onPreExecute; reading it before that throws, so the task must be started through the
     * normal executor lifecycle.
     */
    private lateinit var _reqInfo: WebUrls.UrlResult
    private var totalPage: Int = -1
    private var page: Int = -1
    /**
     * Accumulates across every fetched page, so the callback receives all friends gathered so far,
     * not only the last page.
     */
    private val friendList: MutableList<Friend> = mutableListOf()
    
    /**
     * Returns false when result_code is not 1, when any root key is missing, or when total_page or
     * page is negative. Otherwise it returns true even if individual list entries fail to parse.
     */
    private fun parseResponse(responseText: String): Boolean {
        var jArr: JSONArray? = null
        
        try {
            val root = JSONObject(responseText)
            if (root.getInt("result_code") != 1) {
                return false
            }
            totalPage = root.getInt("total_page")
            page = root.getInt("page")
            jArr = root.getJSONArray("friend_list")
        } catch (e: JSONException) {
            e.printStackTrace()
            SyLog.error("root parsing fail")
            return false
        }
        
        if (totalPage < 0 || page < 0) {
            return false
        }
        
        // The array is non-null here because every path through the try that leaves it null has
        // already returned.
        val len = jArr!!.length()
        
        // Each entry is parsed on its own, so an entry without "no" or with bad fields is logged
        // and skipped without dropping the rest of the page.
        for (i in 0 until len) {
            try {
                val jo = jArr.getJSONObject(i)
                val no = jo.getLong("no")
                val friend = Friend(3)
                friend.applyFriendInfo(no, jo)
                friendList.add(friend)
            } catch (e: JSONException) {
                e.printStackTrace()
                SyLog.error("parsing fail")
            }
        }
        
        return true
    }
    
    /**
     * A blank keyword fails at once with 1 and sends no request. A send failure, a non-success
     * response or a rejected body also ends the loop with result still false.
     */
    override fun doInBackground(vararg params: Void?): Int {
        var result = false
        
        if (_keyword.isBlank()) {
            SyLog.error("keyword is blank")
            return 1
        }
        
        // The same request is rebuilt each pass with the current req_page, which is advanced
        // inside the loop; cancellation is checked before every request.
        while (!isCancelled) {
            val reqParams = HttpRequest.RequestParams()
            reqParams.put("keyword", InputSanitizer.removeUnsafeChars(_keyword))
            reqParams.put("req_page", req_page)
            
            val request = ApiHeaderRequest(_reqInfo.url, reqParams)
            if (_reqInfo.external) {
                request.markExternal()
            }
            
            if (!request.send(this) || !request.isSuccess) {
                break
            }
            
            val resBody = request.responseBody
            if (!parseResponse(resBody!!)) {
                break
            }
            
            // Fetching continues only while fewer than MAX_NEED_COUNT friends are collected and
            // more pages exist. For example, 8 friends per page with totalPage 5, starting at
            // req_page 1, stops after page 3 with 24 friends. With 8 friends and totalPage 1 it
            // stops after page 1, still counting as success.
            if (friendList.size < MAX_NEED_COUNT) {
                if (totalPage > req_page) {
                    req_page++
                    continue
                }
                if (totalPage == -1) {
                    break
                }
            }
            
            result = true
            break
        }
        
        return if (result) 0 else 1
    }
    
    /**
     * Cancelled tasks stay silent; otherwise the callback receives the last parsed totalPage and
     * page, or -1 for both if no page parsed.
     */
    override fun onPostExecute(result: Int) {
        if (isCancelled) return
        olTaskFinish.onResult(result, totalPage, page, friendList)
    }
    
    /**
     * Runs before doInBackground, which relies on _reqInfo being set here. The directory is
     * created only when a non-empty path is returned.
     */
    override fun onPreExecute() {
        _reqInfo = WebUrls.getPageUrl(R.string.url_svc__friends__search_member_v2)
        
        val filePath = FileStore.getFriendsProfileDirPath()
        if (!TextUtils.isEmpty(filePath)) {
            val dir = File(filePath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }
    }
    
    companion object {
        private const val MAX_NEED_COUNT = 20
    }
}
