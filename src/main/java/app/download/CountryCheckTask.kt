/*
 * Resolves the device's country code from a geo-IP endpoint and stores it. The network call is
 * skipped when the same locale country was saved less than CHECK_THRESHOLD ago. onPreExecute
 * compares the locale against the saved preference and sets recentlyChecked. doInBackground then
 * either returns an empty result at once or reads country_code from the JSON reply. handleResult
 * saves a non-blank code (or the ReleaseConfig override) and passes it to MyApplication, then
 * tells the listener 1 for a non-blank result and 0 otherwise.
 */
package app.download

import android.content.Context
import app.callback.TaskCallback
import app.core.ExecutorTask
import app.core.SyLog
import app.util.HttpRequest
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ReleaseConfig
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class CountryCheckTask(private val listener: TaskCallback)
    : ExecutorTask<Void, Void, String>() {

    private var countryCode = ""
    /**
     * Set only in onPreExecute and read in doInBackground, so the skip decision is fixed before
     * the background work starts.
     */
    private var recentlyChecked = false

    override fun onPreExecute() {
        super.onPreExecute()

        countryCode = Locale.getDefault().country
        val preference = MyApplication.getAppContext()
            .getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
        val preCountryCode = preference.getString(PREF_COUNTRY_CODE, "")
        val preTime = preference.getLong(PREF_LAST_CHECK_TIME, -1)
        val curTime = System.currentTimeMillis()

        // All five conditions must hold: a non-blank locale country, a non-blank saved code, a
        // case-insensitive match between them, a saved time not in the future, and at most
        // CHECK_THRESHOLD elapsed. A code saved 20 minutes ago skips the request; one saved 31
        // minutes ago does not. A missing time reads as -1, so the elapsed span always exceeds the
        // threshold.
        if (!countryCode.isNullOrBlank() &&
                (preCountryCode?.isNotBlank() == true) &&
                countryCode.equals(preCountryCode, ignoreCase = true) &&
                curTime >= preTime &&
                (curTime - preTime) <= CHECK_THRESHOLD) {
            //최근에 국가 체크를 완료 했었음
            recentlyChecked = true
        }
    }

    override fun doInBackground(vararg params: Void?): String {

        if (recentlyChecked) {
            SyLog.debug("skip country check request")
            // Skipping yields an empty result, so handleResult saves nothing and reports 0 to the
            // listener.
            return ""
        }

        val request = HttpRequest(URL_REQUEST)
        request.setTimeout(3000)

        if (request.send(this)) {
            if (request.isSuccess) {
                try {
                    val json = JSONObject(request.responseBody)
                    return if (json.has(RESULT_COUNTRY_CODE)) {
                        // Only this key is read. A reply without it gives an empty result, and so
                        // does malformed JSON via the catch below.
                        json.getString(RESULT_COUNTRY_CODE)
                    } else {
                        ""
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        return ""
    }

    override fun onPostExecute(result: String) {
        handleResult(result)
    }

    private fun handleResult(result: String) {
        if (isCancelled) {
            // Calls onCancelled explicitly, then skips both saving and the listener.
            onCancelled()
            return
        }

        val isSuccessful = result.isNotBlank()
        var finalResult = result
        if (isSuccessful) {
            // 설정된 국가 코드가 있으면 가져온 국가 코드 대신 사용한다.
            val releaseConfig = ReleaseConfig
            // A non-blank ReleaseConfig.countryCode replaces the fetched value, but only when the
            // fetch itself returned something.
            if (releaseConfig.countryCode.isNotBlank()) {
                finalResult = releaseConfig.countryCode
                SyLog.debug("[DevCheck] Application country code : $finalResult")
            }

            // 가져온 국가 코드를 저장한다.
            val preference = MyApplication.getAppContext()
                .getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
            val editor = preference.edit()
            editor.putString(PREF_COUNTRY_CODE, finalResult)
            // This timestamp is what onPreExecute measures CHECK_THRESHOLD against on the next
            // run.
            editor.putLong(PREF_LAST_CHECK_TIME, System.currentTimeMillis())
            editor.apply()

            MyApplication.instance.updateCountryCode(finalResult)
        }

        listener.onTaskFinished(this, if (isSuccessful) 1 else 0)
    }

    companion object {

        private val URL_REQUEST get() = MyApplication.getAppContext().getString(R.string.url__geo_ip)
        private const val PREF_FILE_NAME = "PrefEtcData"
        private const val PREF_COUNTRY_CODE = "PkAdCountryCode"
        private const val PREF_LAST_CHECK_TIME = "CountryCheck.LastTime"
        private const val RESULT_COUNTRY_CODE = "country_code"
        /**
         * 30 × 60 × 1000 = 1,800,000 ms.
         */
        private const val CHECK_THRESHOLD = 30 * 60 * 1000  //30분
    }

}
