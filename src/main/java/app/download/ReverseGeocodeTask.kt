/*
 * Converts a latitude/longitude pair into a single text address on a background thread using
 * Android's Geocoder, then passes it to a registered callback. In long mode, resolveAddress joins
 * up to three address components in an order chosen by the device language, skipping blank or
 * "null" parts. Any other mode returns only the country code. setCallback must be called before
 * the task finishes, and onPostExecute substitutes a localized unknown-place text for an empty
 * long-mode result.
 */
package app.download

import android.location.Address
import android.location.Geocoder
import app.core.ExecutorTask
import app.core.SyLog
import app.core.UiHelper
import java.util.Locale
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import app.model.LatLng

class ReverseGeocodeTask(pt: LatLng) : ExecutorTask<LatLng, Void, String>() {
    
    interface GeocodeCallback {
        fun onResolved(task: ReverseGeocodeTask, address: String?)
    }
    
    /**
     * A lateinit field, so onPostExecute throws if setCallback was never called.
     */
    private lateinit var _olGeoCoderFinish: GeocodeCallback
    
    private val latitude: Double = pt.latitude
    private val longitude: Double = pt.longitude
    /**
     * Starts at ADDRESS_RESULT_MODE_LONG; the mode decides both the address format and whether an
     * empty result is replaced.
     */
    private var resultMode: Int = 0
    
    private fun resolveAddress(): String {
        val context = MyApplication.getAppContext()
        val geocoder = Geocoder(context, Locale.getDefault())
        
        var results: List<Address?>? = null
        
        // Asks for at most one match. Geocoder errors are printed and leave results null, which
        // the next check turns into an empty string.
        try {
            results = geocoder.getFromLocation(latitude, longitude, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        if (UiHelper.isListEmpty(results)) {
            return ""
        }
        
        val sbAddr = StringBuilder()
        val place = results!![0] ?: return ""
        val addr: String
        
        if (resultMode == ADDRESS_RESULT_MODE_LONG) {
            var isKorean = false
            val curLocale = Locale.getDefault()
            val langCode = curLocale.language
            // Matches both the two-letter and three-letter language codes for Korean.
            if (langCode.equals("ko", ignoreCase = true) || langCode.equals("kor", ignoreCase = true)) {
                isKorean = true
            }
            
            val addrAdminArea = place.adminArea
            val subAdminArea = place.subAdminArea
            val addrLocality = place.locality
            val subLocality = place.subLocality
            val addrThoroughfare = place.thoroughfare
            val subThoroughfare = place.subThoroughfare
            
            val parts = StringBuilder()
            parts.append("addrAdminArea:")
            parts.append(addrAdminArea)
            parts.append(", subAdminArea:")
            parts.append(subAdminArea)
            parts.append(", addrLocality:")
            parts.append(addrLocality)
            parts.append(", subLocality:")
            parts.append(subLocality)
            parts.append(", addrThoroughfare:")
            parts.append(addrThoroughfare)
            parts.append(", subThoroughfare:")
            parts.append(subThoroughfare)
            
            SyLog.info(parts.toString())
            
            val arrPlainName = arrayOfNulls<String>(3)
            
            // Korean order runs from large to small: admin area, then a locality-level name, then
            // thoroughfare.
            if (isKorean) {
                arrPlainName[0] = addrAdminArea
                
                // Locality is used unless the admin area and locality are both present and equal,
                // as in city-level regions. In that case subLocality is preferred when present.
                // For example, admin "X", locality "X", subLocality "Y" and thoroughfare "T" give
                // "X Y T".
                if (addrAdminArea.isNullOrBlank() || addrLocality.isNullOrBlank()
                    || addrAdminArea == "null" || addrAdminArea != addrLocality) {
                    arrPlainName[1] = addrLocality
                } else if (subLocality.isNullOrBlank() || subLocality == "null") {
                    arrPlainName[1] = addrLocality
                } else {
                    arrPlainName[1] = subLocality
                }
                
                arrPlainName[2] = addrThoroughfare
            } else {
                // Other languages run from small to large: thoroughfare, locality, admin area.
                arrPlainName[0] = addrThoroughfare
                arrPlainName[1] = place.locality
                arrPlainName[2] = addrAdminArea
            }
            
            // Each kept part gets a trailing space, and a part equal to "null" in any letter case
            // is skipped; if nothing is kept, the result is empty.
            for (p in arrPlainName.indices) {
                val part = arrPlainName[p]
                
                if (!part.isNullOrBlank()) {
                    if (part.equals("null", ignoreCase = true)) {
                        continue
                    }
                    
                    sbAddr.append(part)
                    sbAddr.append(" ")
                }
            }
            
            // Removes only the final separator, so "A B " becomes "A B".
            val partLen = sbAddr.length - 1
            if (sbAddr.isNotEmpty() && sbAddr[partLen] == ' ') {
                sbAddr.deleteCharAt(partLen)
            }
            
            addr = sbAddr.toString()
        } else {
            // Non-long modes return the country code, which may itself be null.
            addr = place.countryCode
        }
        
        return addr
    }
    
    override fun doInBackground(vararg params: LatLng?): String {
        return resolveAddress()
    }
    
    override fun onPostExecute(address: String?) {
        if (isCancelled) return
        
        var finalAddress = address
        
        // Only long mode replaces a blank address with the localized unknown-place string; other
        // modes pass the value through unchanged.
        if (address.isNullOrBlank() && resultMode == ADDRESS_RESULT_MODE_LONG) {
            finalAddress = MyApplication.getAppContext().getString(R.string.find_shop_fm__map_unknown_place)
        }
        
        _olGeoCoderFinish.onResolved(this, finalAddress)
    }
    
    fun setCallback(olGeoCoderFinish: GeocodeCallback) {
        _olGeoCoderFinish = olGeoCoderFinish
    }
    
    companion object {
        const val ADDRESS_RESULT_MODE_LONG = 0
    }
}
