/*
 * Fetches the event banner list from the server in the background. Each JSON entry becomes an
 * EventBannerInfo with a file path under the banner directory, and only unique, currently valid
 * entries are kept. The outcome code reaches the listener in onPostExecute, while the parsed list
 * is read separately through getBanners; that list stays empty unless parsing succeeded.
 */
package banner

import app.common.FileStore
import app.common2.ValueCallback2
import app.core.ExecutorTask
import app.core.Logger2
import app.core.SyLog
import app.model.EventBannerInfo
import app.util.FileUtils
import app.web.ApiHeaderRequest
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebManager
import org.json.JSONObject

class BannerListTask(_listener: ValueCallback2) :
    ExecutorTask<Void, Void, Int>() {
    private val listener = _listener
    private val tag = "[EventBanner]"
    private val lazyServerUrl by lazy { WebManager.buildUrl(R.string.url_svc__event_banner_list) }
    private val localDir = FileStore.getEventBannerPath()
    private var banners: List<EventBannerInfo> = emptyList()

    /**
     * Returns -1 for a blank directory, a failed request, an empty body or a missing result_code.
     * Returns the server's result_code when it is not 1. Returns 1 on success, including when
     * banner_list is absent, which leaves banners empty. Returns -6 if any JSON read throws.
     */
    override fun doInBackground(vararg p0: Void?): Int {
        if(localDir.isBlank()) {
            Logger2.warn("$tag local dir is empty")
            return -1
        }
        val svcResp = ApiHeaderRequest(getServerUrl(), null)
        if(!svcResp.send() || !svcResp.isSuccess){
            Logger2.warn("$tag fail : response")
            return -1
        }
        val result = svcResp.responseBody
        if (result.isNullOrBlank()) return -1
        try {
            var output = -1
            val jObj = JSONObject(result)
            if (jObj.has("result_code")) output = jObj.getInt("result_code")
            if(output != 1) { return output }
            if(!jObj.has("banner_list")) { return output }

            val currentTimeMs = System.currentTimeMillis()
            val idSet = HashSet<Long>()
            val bannerList = ArrayList<EventBannerInfo>()
            val bannerJArr = jObj.getJSONArray("banner_list")
            val bannerJArrLen = bannerJArr.length()
            for (i in 0 until bannerJArrLen) {
                val eventJsonObj = bannerJArr.getJSONObject(i)
                val eventId = eventJsonObj.getLong("id")
                // The id is recorded before validation, so only the first entry with a given id is
                // considered, even if that entry is later rejected.
                if(idSet.contains(eventId)) {
                    SyLog.debug("$tag already existed event id($eventId)")
                    continue
                }
                idSet.add(eventId)
                val banner = EventBannerInfo()
                banner.eventId = eventId
                // The server sends seconds; multiplying by 1000 gives milliseconds, so 90 becomes
                // 90000.
                banner.openTimeMs = eventJsonObj.getLong("open_time") * 1000
                banner.closeTimeMs = eventJsonObj.getLong("close_time") * 1000
                banner.bannerImgUrl = eventJsonObj.getString("banner_url")
                banner.fileHash = eventJsonObj.getString("banner_hash")
                banner.clickLinkUrl = eventJsonObj.getString("link")
                val ext = FileUtils.getFileExtension(banner.bannerImgUrl)
                if(!banner.isValidAt(currentTimeMs) || ext.isBlank()) {
                    SyLog.debug("$tag invalid banner info : $banner")
                    continue
                }
                // For id 42 and extension png the name is 42.png, stored at localDir/42.png.
                // Because ids are deduplicated above, names are unique within the list.
                banner.localFileName = "$eventId.$ext"
                val path = "$localDir/${banner.localFileName}"
                banner.localFilePath = path
                bannerList.add(banner)
            }
            banners = bannerList
            return 1
        } catch (e: Exception) {
            e.printStackTrace()
        }

        SyLog.error("$tag fail : parsing")
        return -6
    }

    fun getBanners() = banners

    private fun getServerUrl(): String = this.lazyServerUrl

    override fun onPostExecute(result: Int) {
        // A cancelled task never reports, so cancel(true) from the loader suppresses the callback.
        if (isCancelled) { return }
        listener.onResult(result)
    }

    override fun onPreExecute() {
        // Reading the lazy value builds the URL before doInBackground needs it.
        getServerUrl()
    }
}
