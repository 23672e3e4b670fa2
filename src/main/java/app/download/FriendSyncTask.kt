/*
 * Downloads the user's friend list and then the recommended-friend list from two paged endpoints,
 * storing each entry in the local friend table. Depending on insertOnly, it either adds only
 * unknown friends or also updates stored ones whose server data is newer. onPreExecute builds the
 * ordered request list and the DAO. doInBackground walks each list page by page through fetchPage,
 * and the current list type is shared through currentType so stored rows get type 1 or 2. Progress
 * is published on a 0 to 1 scale. onPostExecute broadcasts change codes for whichever counters
 * moved and then reports to the listener.
 */
package app.download

import app.web.ApiHeaderRequest
import auth.UserSession
import app.common2.AppConstants
import app.common2.HandlerRegistry
import app.core.ExecutorTask
import app.core.SyLog
import app.chat.message.AppDbHelper
import app.chat.message.ChatRoomDao
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.util.HttpRequest
import java.text.ParseException
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONException
import org.json.JSONObject

class FriendSyncTask(
    private val insertOnly: Boolean,
    private var listener: ProgressListener?
) : ExecutorTask<Void, Float, Int>() {
    
    interface ProgressListener {
        fun onProgress(progress: Float)
        fun onFinished(task: FriendSyncTask, result: Int)
    }
    
    private enum class ListType {
        Normal, Recommend
    }
    
    private lateinit var _friendDao: FriendDao
    private var myNo: Long = 0
    private var totalPage: Int = 0
    private var page: Int = 0
    private var requestCount: Int = 0
    private var successCount: Int = 0
    private var newFriendCount: Int = 0
    private var newRecommendCount: Int = 0
    private var updatedCount: Int = 0
    private var updatedRecommendCount: Int = 0
    
    /**
     * Filled in onPreExecute with the normal list first and the recommend list second;
     * doInBackground processes them in this order.
     */
    private val requests: MutableList<Pair<ListType, String>> = mutableListOf()
    private var currentType: ListType = ListType.Normal
    
    /**
     * Only inserts; existing rows are left untouched and no counter is incremented, so insert-only
     * runs never trigger change notifications.
     */
    private fun insertNewFriend(friendType: Int, no: Long, jo: JSONObject) {
        if (_friendDao.hasFriend(no)) {
            SyLog.info("already existed:$no")
            return
        }
        val friend = Friend(friendType)
        friend.updateFromServer(no, jo)
        _friendDao.insertEntity(friend)
    }
    
    /**
     * Inserts unknown friends and counts them as new. For known friends it applies server data
     * only when that data is judged newer, then counts an update only if the DAO reports success.
     */
    private fun upsertFriend(friendType: Int, no: Long, jo: JSONObject) {
        val existingFriend = _friendDao.getFriendById(no)
        
        if (existingFriend == null) {
            val friend = Friend(friendType)
            friend.updateFromServer(no, jo)
            val insertResult = _friendDao.insertFriend(friend)
            if (insertResult) {
                if (currentType == ListType.Normal) {
                    newFriendCount++
                } else {
                    newRecommendCount++
                }
            }
        } else {
            var applyData = false
            // Stays at this default when the stored row has type 4, since the date is not parsed
            // in that branch.
            var updateDate: Long = AppDbHelper.startDate.time
            
            // a stored friend of type 4 is always overwritten with the server data
            if (existingFriend.type != 4) {
                // A missing "update_date" key throws JSONException out of this method, and the
                // per-entry catch in fetchPage logs and skips it.
                val updateDateStr = jo.getString("update_date")
                if (updateDateStr.isNotEmpty() && updateDateStr != "null") {
                    try {
                        // The server string carries no zone, so it is read as a +09:00 time. An
                        // unparsable value leaves applyData false, and the row is not updated.
                        val newDate = AppConstants.dateTimeZoneFormat.parse(updateDateStr + " GMT+09:00")
                        updateDate = newDate.time
                        val currentUpdateDate = existingFriend.updateDate
                        // For example, a stored date of 1000 and a server date of 2000 applies the
                        // data, while equal dates skip it. The fixed constant in the comparison
                        // also forces an update.
                        if (currentUpdateDate < updateDate || currentUpdateDate == -20160805124L) {
                            applyData = true
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            } else {
                applyData = true
            }
            
            if (applyData) {
                // Type 4 rows take the type of the list currently being synced, and every other
                // row keeps its stored type.
                if (existingFriend.type == 4) {
                    existingFriend.type = friendType
                }
                existingFriend.applyRelationship(updateDate, jo)
                val updateResult = _friendDao.updateFriend(existingFriend)
                if (updateResult) {
                    // After a successful update, the changed friend is also passed to the chat
                    // room store.
                    val chatRoomDao = ChatRoomDao()
                    chatRoomDao.updateRoomFriend(existingFriend)
                    
                    if (currentType == ListType.Normal) {
                        updatedCount++
                    } else {
                        updatedRecommendCount++
                    }
                }
            }
        }
    }
    
    /**
     * Fetches the page held in the page field and processes every entry. It returns true only when
     * the body parses and result_code is 1. totalPage is taken from the first successful response
     * of each list, because doInBackground resets it to -1 per list.
     */
    protected fun fetchPage(reqUrl: String): Boolean {
        if (reqUrl.isBlank()) {
            return false
        }
        
        val reqParams = HttpRequest.RequestParams()
        reqParams.put("req_page", page)
        
        val request = ApiHeaderRequest(reqUrl, reqParams)
        var success = false
        
        if (request.send(this)) {
            val resBody = request.responseBody
            if (!resBody.isNullOrBlank()) {
                try {
                    val json = JSONObject(resBody)
                    val resultCode = json.getInt("result_code")
                    if (resultCode == 1) {
                        if (totalPage == -1) {
                            totalPage = json.getInt("total_page")
                        }
                        
                        // The "mine" object is read only on the first page of the normal list and
                        // stored as type 0 only when its number matches the signed-in user.
                        if (currentType == ListType.Normal && page == 1) {
                            val jo = json.getJSONObject("mine")
                            val no = jo.getLong("no")
                            if (no == myNo) {
                                if (insertOnly) {
                                    insertNewFriend(0, no, jo)
                                } else {
                                    upsertFriend(0, no, jo)
                                }
                            }
                        }
                        
                        // Entries from the normal list are stored as type 1 and those from the
                        // recommend list as type 2; numbers of 0 or less are ignored.
                        val friendType = if (currentType == ListType.Normal) 1 else 2
                        val jArr = json.getJSONArray("friend_list")
                        val len = jArr.length()
                        
                        for (i in 0 until len) {
                            try {
                                val jo = jArr.getJSONObject(i)
                                val no = jo.getLong("no")
                                if (no > 0) {
                                    if (insertOnly) {
                                        insertNewFriend(friendType, no, jo)
                                    } else {
                                        upsertFriend(friendType, no, jo)
                                    }
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                SyLog.errorWithTag("99991236", "parsing fail")
                            } catch (e: Exception) {
                                e.printStackTrace()
                                SyLog.errorWithTag("99991236", "unknown fail")
                            }
                        }
                        // Set even if some entries failed, so a page counts as successful as long
                        // as its envelope parsed.
                        success = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
        return success
    }
    
    /**
     * Progress is tracked as integers out of 10000. Each list gets an equal share, delta, split
     * evenly across its pages, and the result is 1 if at least one page succeeded across all
     * lists, otherwise -1.
     */
    override fun doInBackground(vararg params: Void?): Int {
        var totalProgress = 0
        val maxProgress = 10000
        // With two lists, delta is 5000. A list with totalPage 4 gets subProgress 1250, so its
        // pages publish 0.125, 0.25, 0.375 and 0.5.
        val delta = (1.0f / requests.size.toFloat() * maxProgress.toFloat()).toInt()
        var subProgress = 0
        
        requests.forEachIndexed { reqIndex, pair ->
            subProgress = 0
            var pageProgress = totalProgress
            currentType = pair.first
            val reqUrl = pair.second
            // Reset per list so fetchPage re-reads total_page; page starts at 0 and is incremented
            // before each fetch, so the first request is page 1.
            totalPage = -1
            page = 0
            
            do {
                requestCount++
                page++
                if (fetchPage(reqUrl)) {
                    successCount++
                }
                
                if (totalPage > 0) {
                    if (subProgress == 0) {
                        subProgress = (1.0f / totalPage.toFloat() * delta.toFloat()).toInt()
                    }
                    
                    pageProgress += subProgress
                    val progress = pageProgress.toFloat() / maxProgress.toFloat()
                    publishProgress(progress)
                } else {
                    // If no total page count is known, because the first page failed or reported 0
                    // pages, the list's whole share is published and its remaining pages are
                    // abandoned.
                    val progress = (totalProgress + delta).toFloat() / maxProgress.toFloat()
                    publishProgress(progress)
                    break
                }
            } while (totalPage > 0 && page < totalPage)
            
            totalProgress += delta
        }
        
        publishProgress(1.0f)
        return if (requestCount > 0 && successCount > 0) 1 else -1
    }
    
    override fun onPostExecute(result: Int) {
        if (isCancelled) return
        
        var index = 0
        // Sized for the four possible codes, each tied to one counter; only the filled prefix is
        // sent, and nothing is sent when all counters are 0.
        val updateTypes = IntArray(4)
        
        if (newFriendCount > 0) {
            updateTypes[index++] = 34
        }
        if (newRecommendCount > 0) {
            updateTypes[index++] = 36
        }
        if (updatedCount > 0) {
            updateTypes[index++] = 35
        }
        if (updatedRecommendCount > 0) {
            updateTypes[index++] = 37
        }
        
        if (index > 0) {
            HandlerRegistry.getInstance().notifyHandlers(updateTypes.copyOf(index), null)
        }
        
        listener?.onFinished(this, result)
    }
    
    override fun onProgressUpdate(vararg values: Float?) {
        if (values.isNotEmpty() && values[0] != null) {
            listener?.onProgress(values[0]!!)
        }
    }
    
    /**
     * Dropping the listener stops any later progress or finish callbacks from reaching it.
     */
    override fun onCancelled() {
        listener = null
    }
    
    /**
     * Runs on the calling thread before background work, capturing the user number used to
     * recognise the "mine" entry.
     */
    override fun onPreExecute() {
        myNo = UserSession.getInstance().mbNo
        
        val normalUrl = WebUrls.getPageUrl(R.string.url_svc__friends__new_friends_v2)
        requests.add(Pair(ListType.Normal, normalUrl.url))
        
        val recUrl = WebUrls.getPageUrl(R.string.url_svc__friends__new_recommend_friends_v2)
        requests.add(Pair(ListType.Recommend, recUrl.url))
        
        _friendDao = FriendDao()
    }
}
