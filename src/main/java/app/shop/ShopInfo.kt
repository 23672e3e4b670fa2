/*
 * Holds one shop parsed from a JSON object: its decoded name, address line, phone, room count,
 * optional coordinates and a bit set of system types. The JSON constructor turns the
 * comma-separated system_type string into flags through the companion's shared map. That map must
 * be filled by initSystemTypeMap or setSystemTypeMap before any shop with a non-blank system_type
 * is parsed. The flag helpers intersect a caller's mask with the shop's flags and scan BIT_VALUES
 * in order. The copy constructor gives an independent instance.
 */
package app.shop

import android.text.Html
import app.core.DeviceFeatures
import app.model.LatLng
import app.util.StringUtils
import kr.co.solrerio.android.solrerio.R
import org.json.JSONObject
import kotlin.experimental.and
import kotlin.experimental.or

class ShopInfo {
    private var id: Int = 0

    // shop name (HTML-decoded)
    private var address: String = ""
    private var addressLine: String = ""
    private var tel: String = ""
    private var room: Int = 0
    private var name: String = ""
    private var location: LatLng? = null
    private var memo: String = ""
    /**
     * Bit set built from the FLAG_MEM_* constants; it is 0 when system_type is blank.
     */
    private var systemTypeFlags: Byte = 0

    /**
     * Every key read here must be present, because getString throws JSONException otherwise;
     * system_type is read last because its early returns end the constructor.
     */
    constructor(jsonObj: JSONObject) {
        //값 추출
        var str = jsonObj.getString("id")
        id = if(!str.isBlank()) StringUtils.parseInt(str) else -1

        address = jsonObj.getString("name")
        address = if(DeviceFeatures.instance.isAndroid7OrLaterAlt()) {
            Html.fromHtml(address, Html.FROM_HTML_MODE_LEGACY).toString()
        }else {
            Html.fromHtml(address).toString()
        }

        addressLine = jsonObj.getString("address")
        str = jsonObj.getString("lat")
        val str2 = jsonObj.getString("lng")
        // Coordinates are kept only when both strings are non-empty; one missing value leaves
        // location null.
        if(str.length > 0 && str2.length > 0) {
            val lat = StringUtils.parseDouble(str)
            val lng = StringUtils.parseDouble(str2)
            location = LatLng(lat, lng)
        }else {
            location =  null
        }
        tel = jsonObj.getString("tel")
        // A tel of exactly "0000" is stored as empty.
        if(tel == "0000") {
            tel = ""
        }

        str = jsonObj.getString("room")
        if(str == null || str.isBlank())
            room = 0
        else
            room = StringUtils.parseInt(str)

        val systemType = jsonObj.getString("system_type")

        if(systemType == null || systemType.isBlank()) {
            systemTypeFlags = 0
            return
        }

        // Tokens are not trimmed, so "Spin, GC2" gives 32 for Spin and, since " GC2" is not a map
        // key, 1 for etc, total 33.
        val types = systemType.split(",").toTypedArray()
        if(types.size == 0)
            return

        for(type in types) {
            // unknown system types count as etc
            systemTypeFlags = ((getSystemTypeMap()!!.get(type) ?: FLAG_MEM_ETC) or systemTypeFlags)
        }
    }

    constructor(newInfo: ShopInfo) {
        // need to copy underlying objects
        id = newInfo.id
        address = newInfo.address
        addressLine = newInfo.addressLine
        tel = newInfo.tel
        room = newInfo.room
        name = newInfo.name
        location = if (newInfo.location == null) null else LatLng(newInfo.location!!)
        memo = newInfo.memo
        systemTypeFlags = newInfo.systemTypeFlags
    }

    fun copy(): ShopInfo {
        return ShopInfo(this)
    }

    fun getAddressLine(): String {
        return addressLine
    }


    /**
     * Example: shop flags GC2|UltraVSN = 8|2 = 10 and mask ALL_SYSTEM_FLAGS = 63 overlap in 10;
     * the scan checks 32, then 16, then 8, so the GC2 marker is returned. Returns 0 when the mask
     * and the shop share no bit.
     */
    fun getImageResForFlags(flags: Byte): Int {
        val fltFlags = (flags and systemTypeFlags).toByte()
        if(fltFlags.toInt() != 0) {
            for (it in BIT_VALUES) {
                if((fltFlags and it) > 0) {
                    when(it) {
                        FLAG_MEM_SPIN -> return R.drawable.find_shop_fm__map_mark_spin
                        FLAG_MEM_INDOOR -> return R.drawable.find_shop_fm__map_mark_indoor
                        FLAG_MEM_GC2 -> return R.drawable.find_shop_fm__map_mark_chance
                        FLAG_MEM_TVSNA -> return R.drawable.find_shop_fm__map_mark_true_vision
                        FLAG_MEM_UVSN -> return R.drawable.find_shop_fm__map_mark_ultra_vsn
                        else -> return R.drawable.find_shop_fm__map_mark_etc
                    }
                }
            }
        }
        return 0
    }

    fun getName(): String {
        return address
    }

    fun getTel(): String {
        return tel
    }

    fun getLocation(): LatLng? {
        return location
    }

    /**
     * Scans BIT_VALUES from its first entry, so the result is the first listed flag in the
     * overlap; for example, 10 gives 8. No overlap at all returns FLAG_MEM_ETC, and an overlap
     * holding no listed bit returns 0.
     */
    fun getLowestMatchingFlag(flags: Byte): Int {
        val fltFlags = (flags and systemTypeFlags).toByte()
        if(fltFlags.toInt() != 0) {
            for (it in BIT_VALUES) {
                if((fltFlags and it) > 0)
                    return it.toInt()
            }
            return 0
        }

        return FLAG_MEM_ETC.toInt()
    }

    fun getRoom(): Int {
        return room
    }

    fun getId(): Int {
        return id
    }

    fun getSystemTypeFlags(): Byte {
        return systemTypeFlags
    }

    companion object {
        /**
         * Shared by all instances and read by the JSON constructor without a null check.
         */
        private var systemTypeMap: HashMap<String, Byte>? = null

        fun getSystemTypeMap(): HashMap<String, Byte>? {
            return systemTypeMap
        }

        fun setSystemTypeMap(systemTypeMap: HashMap<String, Byte>?) {
            this.systemTypeMap = systemTypeMap
        }

        /**
         * Does nothing when a map is already set, including one passed to setSystemTypeMap; the
         * default map has no key for FLAG_MEM_INDOOR.
         */
        fun initSystemTypeMap() {
            if (getSystemTypeMap() == null) {
                setSystemTypeMap(HashMap())
                getSystemTypeMap()!!["Spin"] = ((1 shl 5).toByte())
                getSystemTypeMap()!!["GC2"] = (1 shl 3).toByte()
                getSystemTypeMap()!!["TrueVSN-A"] = (1 shl 2).toByte()
                getSystemTypeMap()!!["UltraVSN"] = (1 shl 1).toByte()
            }
        }

        private const val FLAG_MEM_SPIN: Byte = (1 shl 5).toByte()
        private const val FLAG_MEM_INDOOR: Byte = (1 shl 4).toByte()
        private const val FLAG_MEM_GC2: Byte = (1 shl 3).toByte()
        private const val FLAG_MEM_UVSN: Byte = (1 shl 1).toByte()
        private const val FLAG_MEM_TVSNA: Byte = (1 shl 2).toByte()
        private const val FLAG_MEM_ETC: Byte = 1

        /**
         * Union of all six flags, 32|16|8|4|2|1 = 63, usable as a mask that matches every type.
         */
        @JvmField
        val ALL_SYSTEM_FLAGS: Byte = (((FLAG_MEM_SPIN.toInt() or FLAG_MEM_INDOOR.toInt() or FLAG_MEM_GC2.toInt() or FLAG_MEM_UVSN.toInt() or FLAG_MEM_TVSNA.toInt() or FLAG_MEM_ETC.toInt()) ).toByte())
        /**
         * Scan order for both flag helpers, which sets their priority; TVSNA (4) comes before UVSN
         * (2).
         */
        @JvmField
        val BIT_VALUES = byteArrayOf(
            FLAG_MEM_SPIN,
            FLAG_MEM_INDOOR,
            FLAG_MEM_GC2,
            FLAG_MEM_TVSNA,
            FLAG_MEM_UVSN,
            FLAG_MEM_ETC
        )
    }
}
