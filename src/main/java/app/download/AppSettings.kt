package app.download

import android.content.Context
import android.os.Build
import app.callback.TaskCallback
import app.common2.AppConstants
import app.core.BaseApplication
import app.core.ExecutorTask
import app.core.SyLog
import app.push.SystemPush
import app.util.GeometryHelper
import app.util.HttpRequest
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONObject

/**
 * Fetches the app settings at start-up: the version policy (stored in PrefEtcData, read back by
 * getUpdateAvailability and VersionInfoActivity), the push host, and a pop-up push to offer after
 * login. The listener gets 1 when the answer was read, else 0.
 */
class AppSettings(private val pendingPush: SystemPush?, private val listener: TaskCallback) : ExecutorTask<Void, Void, Int>() {
    private var pushInfo: SystemPush? = null

    /** The pop-up push of the answer, unless it is the one the app was opened with. */
    fun getPushInfo(): SystemPush? = pushInfo

    override fun doInBackground(vararg params: Void?): Int {
        val request = HttpRequest(WebUrls.getPageUrl(R.string.url_svc__app_settings).url, HttpRequest.RequestParams().apply {
            put("mb_os", "1")
            put("app_ver", BaseApplication.instance.verName)
            put("os_ver", Build.VERSION.SDK_INT)
        })
        if (!request.send(this) || !request.isSuccess) return 0
        try {
            val json = JSONObject(request.responseBody!!)
            if (json.optInt("result_code", -1) != 1) return 0
            val now = System.currentTimeMillis()
            val editor = prefs().edit()
                .putString("VersionCheck.LatestVersion", json.optString("latest_version"))
                .putString("VersionCheck.MinVersion", json.optString("min_version"))
                .putInt("VersionCheck.MinOsVersion", json.optInt("min_os_version", Int.MAX_VALUE))
                .putLong("VersionCheck.LastTime", now)
                .putLong("SystemPushPopup.CheckLastTime", now)
            if (json.optString("push_host").isNotBlank()) editor.putString("ConnectionInfo.PushHost", json.getString("push_host"))
            editor.apply()
            json.optJSONObject("popup_push")?.let {
                val push = SystemPush()
                if (push.parseJsonObject(true, it)) {
                    // Kept in PrefSystemPush by its id (FcmService drops a repeat of it): stored the first
                    // time, read back later, and not offered again once it was closed.
                    val kept = MyApplication.getAppContext().getSharedPreferences("PrefSystemPush", Context.MODE_PRIVATE)
                    val stored = kept.getString(push.getPushIdString(), null)
                    if (stored == null) kept.edit().putString(push.getPushIdString(), push.toJsonString()).apply()
                    val closed = stored != null && SystemPush().run { parseJsonString(false, stored) && isPopupClosed() }
                    if (!closed && push != pendingPush) pushInfo = push
                }
            }
            return 1
        } catch (e: Exception) {
            SyLog.warn("app settings parsing fail: $e")
        }
        return 0
    }

    override fun onPostExecute(result: Int) {
        if (isCancelled) return
        listener.onTaskFinished(this, result)
    }

    companion object {
        private fun prefs() = MyApplication.getAppContext().getSharedPreferences("PrefEtcData", Context.MODE_PRIVATE)

        /** The update policy from the last stored answer; None until one was stored. */
        @JvmStatic
        fun getUpdateAvailability(): AppConstants.Availability {
            val prefs = prefs()
            return checkAvailability(splitVersions(BaseApplication.instance.verName)[0],
                prefs.getString("VersionCheck.LatestVersion", "") ?: "",
                prefs.getString("VersionCheck.MinVersion", "") ?: "",
                prefs.getInt("VersionCheck.MinOsVersion", Int.MAX_VALUE))
        }

        /**
         * Nessesary below minVer, Avaiable below latestVer, else None. None as well when this OS
         * is older than minOsVer, which the update needs. A blank version never asks for one.
         */
        fun checkAvailability(currVer: String, latestVer: String, minVer: String, minOsVer: Int): AppConstants.Availability = when {
            Build.VERSION.SDK_INT < minOsVer -> AppConstants.Availability.None
            GeometryHelper.compareVersions(currVer, minVer) < 0 -> AppConstants.Availability.Nessesary
            GeometryHelper.compareVersions(currVer, latestVer) < 0 -> AppConstants.Availability.Avaiable
            else -> AppConstants.Availability.None
        }

        /** Drops build suffixes: "2.0.3-beta" gives "2.0.3". */
        fun splitVersions(vararg versions: String): Array<String> = Array(versions.size) { versions[it].substringBefore('-') }
    }
}
