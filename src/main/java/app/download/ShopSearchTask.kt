/*
 * Runs one paged shop search against the web service as an ExecutorTask. onPreExecute builds the
 * URL and may show a blocking progress dialog. doInBackground sends the page, keyword, distance,
 * sort and encrypted coordinates built by SearchParams, then parses the JSON into a ShopInfoArray.
 * onPostExecute dismisses the dialog and passes the result to the listener. setLocation stores the
 * previous search area, which shouldRefresh uses to decide whether a new search is worthwhile.
 */
package app.download

import android.app.ProgressDialog
import android.content.Context
import android.location.Location

import app.core.ExecutorTask
import app.core.SyLog
import app.model.LatLng
import app.shop.ShopInfo
import app.shop.ShopInfoArray
import app.util.HttpRequest.RequestParams
import app.web.ApiHeaderRequest

import auth.UserSession

import java.lang.ref.WeakReference
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ReleaseConfig
import kr.co.solrerio.android.solrerio.web.WebManager

import org.json.JSONException
import org.json.JSONObject

class ShopSearchTask(ctx: Context, private val showProgress: Boolean) : ExecutorTask<ShopSearchTask.SearchParams, Void, ShopInfoArray?>() {

    /**
     * Held weakly so a pending task does not keep the screen alive; the dialog is only shown if
     * the context still exists.
     */
    private val contextRef = WeakReference(ctx)

    private lateinit var _reqUrl: String
    private var listener: SearchListener? = null
    private var progressDialog: ProgressDialog? = null
    private var append = false
    private var center: LatLng? = null
    /**
     * -1 marks "not set"; shouldRefresh returns false until setLocation provides real values.
     */
    private var minDistance: Float = -1f
    private var minInterval: Double = -1.0

    /**
     * Set from the executed params in the background thread: true for any page other than 1.
     */
    val isAppend get() = append
    fun setListener(listener: SearchListener?) {
        this.listener = listener
    }

    /**
     * Clears the field so repeated calls from onCancelled and onPostExecute do nothing.
     */
    private fun dismissProgress() {
        val dlg = progressDialog
        if (dlg != null && dlg.isShowing) {
            dlg.dismiss()
        }
        progressDialog = null
    }

    override fun doInBackground(vararg params: SearchParams): ShopInfoArray? {
        var shops: ShopInfoArray? = null

        // Only the first parameter is used.
        val param = params[0]
        append = param.isNotFirstPage
        val request = ApiHeaderRequest(_reqUrl, param.toRequestParams())
        request.setCountryCode(MyApplication.instance.countryCode)
        if (request.send(this)) {
            // A cancelled or unsuccessful request yields null, which the listener receives like a
            // failure.
            if (isCancelled) return null
            if (!request.isSuccess) return null
            ShopInfo.initSystemTypeMap()
            val json = request.responseBody
            try {
                val response = JSONObject(json!!)
                val totalCount = response.getInt("total_count")
                val pCurrent = response.getInt("curr_page")
                // If a JSONException occurs after this point, the shops parsed so far are still
                // returned; before it, the result is null.
                shops = ShopInfoArray(totalCount, pCurrent)

                val items = response.getJSONArray("list")
                val count = items.length()
                for (i in 0 until count) {
                    val item = items[i] as JSONObject
                    val shop = ShopInfo(item)
                    shops.addShop(shop)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                SyLog.error("parsing fail")
            }
        }

        return shops
    }

    /**
     * Refresh is due when the search distance grows by more than 0.5, or when the map center moves
     * over 500 m and that move exceeds 5% of minInterval. E.g. interval 20000: a 1500 m move gives
     * 0.075 and refreshes, while an 800 m move gives 0.04 and does not.
     */
    fun shouldRefresh(newPos: LatLng, newDistance: Float): Boolean {
        val c = center ?: return false
        if (minDistance < 0f || minInterval <= 0.0)
            return false

        val distKmDiff = newDistance - minDistance
        if (distKmDiff > 0.5f) {
            return true
        }
        val result = FloatArray(3)
        // distanceBetween writes the distance in meters into result[0].
        Location.distanceBetween(newPos.latitude, newPos.longitude, c.latitude, c.longitude, result)
        val distance = result[0]
        if (distance > 500) {
            val ratio = (distance / minInterval).toFloat()
            if (ratio > 0.05f) {
                return true
            }
        }

        return false
    }

    override fun onCancelled() {
        dismissProgress()
    }

    override fun onPostExecute(result: ShopInfoArray?) {
        // A cancelled task only dismisses the dialog and never calls the listener.
        if (isCancelled) {
            onCancelled()
            return
        }
        dismissProgress()
        listener?.onSearchResult(this, result)
    }

    override fun onPreExecute() {
        // Built here on the calling thread, before doInBackground reads it.
        _reqUrl = WebManager.buildUrl(R.string.url_svc__search_shop_list)
        val context = contextRef.get()
        if (context != null && showProgress) {
            val msg = context.getString(R.string.find_shop_fm__msg_request)
            progressDialog = ProgressDialog.show(context, null, msg, false, false)
        }
    }

    fun setLocation(pos: LatLng, distance: Float, interval: Long) {
        center = pos
        minDistance = distance
        minInterval = interval.toDouble()
    }

    interface SearchListener {
        fun onSearchResult(t: ShopSearchTask, ret: ShopInfoArray?)
    }

    class SearchParams(private val page: Int, private val keyword: String, private val centerPos: LatLng, distance: Long, private val sort: Int) {
        /**
         * Without a keyword the radius is clamped to 1..50 (80 becomes 50, 0 becomes 1); with a
         * keyword it is sent as 0.
         */
        private var distance: Long = if (keyword.isBlank()) {
            if (distance < 1) {
                1
            } else if (distance > 50) {
                50
            } else {
                distance
            }
        } else {
            0
        }

        val isNotFirstPage: Boolean
            get() = page != 1

        fun toRequestParams(): RequestParams {

            val result = RequestParams()
            if (ReleaseConfig.isTestMode) {
                result.put("dev_check", "YOUR_DEV_CHECK_CODE")
            }
            result.put("page", page)
            result.put("keyword", keyword)
            result.put("distance", distance)
            result.put("sort", sort)

            // latitude, longitude
            val latVal = String.format(Locale.US, "%.8f", centerPos.latitude)
            val lngVal = String.format(Locale.US, "%.8f", centerPos.longitude)
            var lat: String
            var lng: String
            try {
                SyLog.debug("lat: $latVal, lng: $lngVal")
                lat = AppConfig.getCipher("Default")!!.encrypt(latVal)
                lng = AppConfig.getCipher("Default")!!.encrypt(lngVal)
                result.put("lat", lat)
                result.put("lng", lng)

            } catch (e: InvalidKeyException) {
                e.printStackTrace()
            } catch (e: BadPaddingException) {
                e.printStackTrace()
            } catch (e: IllegalBlockSizeException) {
                e.printStackTrace()
            } catch (e: InvalidAlgorithmParameterException) {
                e.printStackTrace()
            } catch (e: NoSuchPaddingException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            result.put("requester", UserSession.getInstance().mbNo)

            return result
        }

        companion object {
        }
    }

    companion object {
    }
}
