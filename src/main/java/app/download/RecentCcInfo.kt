/*
 * Holds one cc record and converts it to and from JSON. The record has an id, names and areas in
 * several languages, a hole count, two levels and a timestamp. parseJson and toJson use the same
 * snake_case keys, so a record survives a round trip. Callers either pass values to the
 * constructor or create an empty instance and fill it with parseJson. The localized getters pick
 * one stored string from the helper's language checks, and equals and hashCode both cover all
 * fourteen fields, so equal data behaves as one key.
 */
package app.download

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import app.common.KakaoShareHelper

class RecentCcInfo {
    /**
     * The numeric fields can be read from outside, but only the constructor and parseJson change
     * them; the text fields are private and leave the class only through the localized getters,
     * toString and toJson.
     */
    var ccId: Long
        private set
    var holeCount: Int
        private set
    var ccLvl: Int
        private set
    var greenLvl: Int
        private set
    var madeDateTs: Long
        private set

    private var nameKo: String
    private var nameEn: String
    private var nameJa: String
    private var nameZh: String
    private var nationKo: String
    private var nationCode3: String
    private var areaKo: String
    private var areaZh: String
    private var areaJa: String

    /**
     * Every argument has a default, so RecentCcInfo() gives a zero/empty instance that parseJson
     * can fill later.
     */
    constructor(ccId: Long = 0,
                nameKo: String = "",
                nameEn: String = "",
                nameJa: String = "",
                nameZh: String = "",
                nationKo: String = "",
                nationCode3: String = "",
                areaKo: String = "",
                areaZh: String = "",
                areaJa: String = "",
                holeCount: Int = 0,
                ccLvl: Int = 0,
                greenLvl: Int = 0,
                madeDateTs: Long = 0) {
        this.ccId = ccId
        this.nameKo = nameKo
        this.nameEn = nameEn
        this.nameJa = nameJa
        this.nameZh = nameZh
        this.nationKo = nationKo
        this.nationCode3 = nationCode3
        this.areaKo = areaKo
        this.areaZh = areaZh
        this.areaJa = areaJa
        this.holeCount = holeCount
        this.ccLvl = ccLvl
        this.greenLvl = greenLvl
        this.madeDateTs = madeDateTs
    }

    /**
     * The checks run in the order Korean, Japanese, Chinese, and the first true one wins. When
     * none matches, the three-letter nation code is returned instead of an area, because no
     * English area is stored; nationKo is never returned here.
     */
    fun getLocalizedArea(): String? {
        var result = nationCode3
        if (KakaoShareHelper.isKorean()) {
            result = areaKo
        } else if (KakaoShareHelper.isJapanese()) {
            result = areaJa
        } else if (KakaoShareHelper.isChinese()) {
            result = areaZh
        }
        return result
    }

    /**
     * Uses the same check order as getLocalizedArea but falls back to nameEn, so any language
     * other than the three checked ones sees the English name.
     */
    fun getLocalizedName(): String? {
        var result = nameEn
        if (KakaoShareHelper.isKorean()) {
            result = nameKo
        } else if (KakaoShareHelper.isJapanese()) {
            result = nameJa
        } else if (KakaoShareHelper.isChinese()) {
            result = nameZh
        }
        return result
    }

    /**
     * For example, ccId 123 with the localized name "Lakeside" gives "123.Lakeside"; an empty name
     * still yields "123.".
     */
    fun getIdWithName(): String? {
        return ccId.toString() + "." + getLocalizedName()
    }

    /**
     * Returns false at the first differing field, and every field takes part, madeDateTs included;
     * a field added here must also be added to hashCode, or equal objects could hash differently.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is RecentCcInfo) {
            return false
        }
        if (ccId != other.ccId) {
            return false
        }
        if (nameKo != other.nameKo) {
            return false
        }
        if (nameEn != other.nameEn) {
            return false
        }
        if (nameJa != other.nameJa) {
            return false
        }
        if (nameZh != other.nameZh) {
            return false
        }
        if (nationKo != other.nationKo) {
            return false
        }
        if (nationCode3 != other.nationCode3) {
            return false
        }
        if (areaKo != other.areaKo) {
            return false
        }
        if (areaZh != other.areaZh) {
            return false
        }
        if (areaJa != other.areaJa) {
            return false
        }
        if (holeCount != other.holeCount) {
            return false
        }
        if (ccLvl != other.ccLvl) {
            return false
        }
        if (greenLvl != other.greenLvl) {
            return false
        }
        return if (madeDateTs != other.madeDateTs) {
            false
        } else true
    }

    /**
     * Folds the same fields as equals with the usual 31 multiplier, so equal instances always hash
     * equally. Int overflow during the multiplications simply wraps around.
     */
    override fun hashCode(): Int {
        var result = ccId.hashCode()
        result = 31 * result + nameKo.hashCode()
        result = 31 * result + nameEn.hashCode()
        result = 31 * result + nameJa.hashCode()
        result = 31 * result + nameZh.hashCode()
        result = 31 * result + nationKo.hashCode()
        result = 31 * result + nationCode3.hashCode()
        result = 31 * result + areaKo.hashCode()
        result = 31 * result + areaZh.hashCode()
        result = 31 * result + areaJa.hashCode()
        result = 31 * result + holeCount
        result = 31 * result + ccLvl
        result = 31 * result + greenLvl
        result = 31 * result + madeDateTs.hashCode()
        return result
    }

    /**
     * Every key is required: a missing key or an unconvertible value throws, the exception is
     * caught and false is returned. Fields assigned before the failing key keep their new values,
     * so after a false result the instance can be partly overwritten.
     */
    fun parseJson(jsonObj: JSONObject): Boolean {
        return try {
            ccId = jsonObj.getLong("cc_guid")
            nameKo = jsonObj.getString("cc_name")
            nameEn = jsonObj.getString("cc_name_en")
            nameJa = jsonObj.getString("cc_name_ja")
            nameZh = jsonObj.getString("cc_name_zh")
            nationKo = jsonObj.getString("cc_nation")
            nationCode3 = jsonObj.getString("cc_nation_3Byte")
            areaKo = jsonObj.getString("cc_area")
            areaZh = jsonObj.getString("cc_area_c")
            areaJa = jsonObj.getString("cc_area_j")
            holeCount = jsonObj.getInt("total_hole_count")
            ccLvl = jsonObj.getInt("cc_level")
            greenLvl = jsonObj.getInt("green_level")
            madeDateTs = jsonObj.getLong("made_date_ts")
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Writes exactly the keys parseJson reads, so parseJson on this output gives an instance equal
     * to this one; null is returned only if put throws.
     */
    fun toJson(): JSONObject? {
        return try {
            val result = JSONObject()
            result.put("cc_guid", ccId)
            result.put("cc_name", nameKo)
            result.put("cc_name_en", nameEn)
            result.put("cc_name_ja", nameJa)
            result.put("cc_name_zh", nameZh)
            result.put("cc_nation", nationKo)
            result.put("cc_nation_3Byte", nationCode3)
            result.put("cc_area", areaKo)
            result.put("cc_area_c", areaZh)
            result.put("cc_area_j", areaJa)
            result.put("total_hole_count", holeCount)
            result.put("cc_level", ccLvl)
            result.put("green_level", greenLvl)
            result.put("made_date_ts", madeDateTs)
            result
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Prints all raw stored strings, not the localized choice, so a log shows every language
     * variant.
     */
    override fun toString(): String {
        return "RecentCcInfo(ccId=" + ccId + ", nameKo=" + nameKo + ", nameEn=" + nameEn + ", nameJa=" + nameJa + ", nameZh=" + nameZh + ", nationKo=" + nationKo + ", nationCode3=" + nationCode3 + ", areaKo=" + areaKo + ", areaZh=" + areaZh + ", areaJa=" + areaJa + ", holeCount=" + holeCount + ", ccLvl=" + ccLvl + ", greenLvl=" + greenLvl + ", madeDateTs=" + madeDateTs + ")"
    }

    companion object {
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    }
}
