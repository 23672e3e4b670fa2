/*
 * Keeps a list of recent CC entries in SharedPreferences and refreshes it from a web service until
 * one load completes. cacheRecentCcId in the companion object records the server's current CC id.
 * It also fills cachedList at once from stored data, dropping entries older than the expiration
 * window. refresh then compares that id with the stored one and either reuses the stored list or
 * downloads a new one on the IO dispatcher. recentCcId, updated and cachedList are static and
 * shared, while each instance holds one request's results; refresh does nothing until
 * cacheRecentCcId has run.
 */
package app.download

import android.content.Context
import android.content.SharedPreferences

import app.callback.MapCallback
import app.core.SyLog
import app.util.DateUtils
import app.util.HttpRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls

import org.json.JSONArray

class RecentCcCache {

    /**
     * Highest ccId in the last downloaded list; refresh stores it under "RecentCcId".
     */
    private var latestTimestamp: Long = 0
    /**
     * Raw response body, stored unchanged under "RecentCcListLastUpdateList" on success.
     */
    private var listJson: String? = null
    private var recentCcs: List<RecentCcInfo>? = null
    private lateinit var _resultListener: MapCallback
    private lateinit var _reqUrlInfo: WebUrls.UrlResult

    /**
     * Setting updated makes later refresh and cacheRecentCcId calls return early; the listener
     * gets null and is expected to read cachedList.
     */
    private fun onListLoaded(list: List<RecentCcInfo>?) {
        updated = true
        cachedList = list ?: ArrayList()
        _resultListener.onResult(null)
    }

    /**
     * Returns null when nothing is stored or the JSON is malformed; when any entry has expired,
     * the preference is rewritten with only the surviving entries, so they are not counted again
     * next time.
     */
    private fun loadRecentCcList(pref: SharedPreferences): List<RecentCcInfo>? {
        val loaded = parseRecentCcs(pref.getString("RecentCcListLastUpdateList", ""), true)
        val list = loaded?.first?.toMutableList()
        val expired = loaded?.third ?: 0
        if (expired > 0) {
            val sb = StringBuilder()
            if (list != null) {
                val jsonAry = JSONArray()
                val sz = list.size
                for (i in 0 until sz) {
                    // Entries whose toJson returns null are left out of the rewritten copy.
                    val obj = list[i].toJson()
                    if (obj != null) jsonAry.put(obj)
                }
                sb.append(jsonAry.toString())
            }
            pref.edit().putString("RecentCcListLastUpdateList", sb.toString()).apply()
        }

        return list
    }

    /**
     * Returns the kept entries, the highest ccId and the expired count, or null for blank or
     * malformed JSON; items whose parseJson fails are skipped and not counted.
     */
    private fun parseRecentCcs(json: String?, filterExpiration: Boolean = false): Triple<List<RecentCcInfo>, Long, Int>? {
        if (json.isNullOrBlank()) return null

        // In debug mode the cutoff lies ten months back instead of one, so fewer entries expire.
        val adjustTimeForTest = if (AppConfig.isDebugMode) {
            System.currentTimeMillis() - DateUtils.MONTH_MILLIS * 10
        } else {
            System.currentTimeMillis() - DateUtils.MONTH_MILLIS
        }

        // Converted to seconds to match madeDateTs.
        val maxLimitMade = adjustTimeForTest / 1000 // Unix TimeStamp
        try {
            var latestTs = 0L
            val list = ArrayList<RecentCcInfo>()
            var expiredCount = 0

            val jsonAry = JSONArray(json)
            val count = jsonAry.length()
            for (i in 0 until count) {
                val item = jsonAry.getJSONObject(i)
                val ccInfo = RecentCcInfo()
                if (ccInfo.parseJson(item)) {
                    // Tracked over every parsed item, expired ones included: ccIds 5, 9, 7 give 9.
                    if (latestTs < ccInfo.ccId) {
                        latestTs = ccInfo.ccId
                    }

                    if (filterExpiration && (ccInfo.madeDateTs < maxLimitMade)) {
                        ++expiredCount
                    } else {
                        list.add(ccInfo)
                    }
                }
            }
            return Triple(list, latestTs, expiredCount)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * On send failure, an empty body or unparsable JSON the fields stay as they were, so refresh
     * sees recentCcs null and falls back to local data; the server list is not
     * expiration-filtered.
     */
    private fun requestUpdate() {
        val request = HttpRequest(_reqUrlInfo.url, null)
        if(_reqUrlInfo.external) {
            request.markExternal()
        }
        if (request.send() && request.isSuccess) {
            val json = request.responseBody
            if ((json == null) || json.isBlank()) return
            val loaded = parseRecentCcs(request.responseBody!!) ?: return
            listJson = json
            latestTimestamp = loaded.second
            recentCcs = loaded.first
        }
    }


    fun refresh(resultListener: MapCallback): Job? {
        if (recentCcId == null || updated) {
            return null
        }

        _resultListener = resultListener

        return CoroutineScope(Dispatchers.Main).launch {
            val app = MyApplication.getAppContext()
            val pref = app.getSharedPreferences("PrefRecentCcData", Context.MODE_PRIVATE)
            val prevCcId = pref.getLong("RecentCcId", -1)
            val localData = loadRecentCcList(pref)

            SyLog.debug("prevCcId:${prevCcId}, recentCcIdFromRequst:${recentCcId}, localList_count:${localData?.size ?: 0}")

            // E.g. stored id 120 with a stored list: a server id of 118 reuses the list, while 125
            // triggers a download.
            if (recentCcId!! <= prevCcId && localData != null) {
                onListLoaded(localData)

            } else {
                _reqUrlInfo = WebUrls.getPageUrl(R.string.url_svc__recent_cc_list)
                // await suspends the Main coroutine until the IO request finishes, so recentCcs is
                // read only after requestUpdate set it.
                CoroutineScope(Dispatchers.IO).async { requestUpdate() }.await()
                val updatedData = if (recentCcs != null) {
                    val ret = recentCcs
                    // The id and the JSON are saved together, so the next comparison matches the
                    // stored list.
                    pref.edit()
                        .putLong("RecentCcId", latestTimestamp)
                        .putString("RecentCcListLastUpdateList", listJson)
                        .apply()
                    ret
                } else {
                    localData
                }
                onListLoaded(updatedData)
            }
        }
    }


    companion object {

        private var recentCcId: Long? = null
        private var updated = false
        var cachedList: List<RecentCcInfo> = ArrayList()
            private set

        val isUpdated get() = updated
        fun cacheRecentCcId(ccId: Long) {
            if (recentCcId != null) {
                SyLog.info("already setting recentCcId")
                return
            }
            if (isUpdated) {
                SyLog.info("already checked update of cclist")
                return
            }
            recentCcId = ccId

            // 최근 진행골프 리스트를 즉시 로딩
            val app = MyApplication.getAppContext()
            val pref = app.getSharedPreferences("PrefRecentCcData", Context.MODE_PRIVATE)
            // A throwaway instance only reaches the private loader; updated is left untouched.
            val list = RecentCcCache().loadRecentCcList(pref)
            if (list != null) {
                cachedList = list
            }
        }
    }
}
