/*
 * Holds one system push notice read from JSON. The notice has an optional popup with per-language
 * titles and URLs, and alerts with per-language titles and messages. An id, a minimum app version
 * and an expiry time gate both the popup and the alerts. parseJsonObject clears all state, applies
 * those gates, then fills the parallel language, title and URL or message lists. The getters
 * return the entry whose language best matches the device and cache that choice. isPopupValid and
 * isAlertValid recheck the gates when the data is read, and toJsonString writes the popup half in
 * the top-level shape that parseJsonObject reads when isPopup is false.
 */
package app.push

import android.os.Parcel
import android.os.Parcelable
import app.common2.AppConstants
import app.core.AppModeChecker
import app.core.SyLog
import app.core.UiHelper
import app.util.DateUtils
import app.util.GeometryHelper
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.experimental.and
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor takes only the popup fields, in the order CREATOR reads them from a parcel; the
 * alert lists and cached indexes always start empty.
 */
class SystemPush(private var pushId: Long = 0
	, private var minVer: String = ""
	, private var expireTime: Long = 0
	, private var popupType: Int = 0
	, private var popupUrlFlag: Byte = 0
	, private var popupLangCodeList: MutableList<String> = mutableListOf()
	, private var popupTitleList: MutableList<String> = mutableListOf()
	, private var popupUrlList: MutableList<String> = mutableListOf()
	, private var popupIsClosed: Boolean = false
): Parcelable {
	/**
	 * These three lists run in parallel: parseAlerts adds to all of them or to none, so index i in
	 * each refers to the same language.
	 */
	private var alertLangCodes: MutableList<String> = mutableListOf()
	private var alertTitles: MutableList<String> = mutableListOf()
	private var alertMessages: MutableList<String> = mutableListOf()

	/**
	 * These are cached results of findLangIndex, where -1 means not chosen yet; reset returns both
	 * to -1 so a new parse picks again.
	 */
	private var popupLangIndex = -1
	private var alertLangIndex = -1

	/**
	 * Priority is the first code equal to the device language, then English, then Korean, then
	 * index 0, with case ignored. For example, codes ko, en, ja on a French device give 1. An
	 * empty list returns -1 and leaves the cache untouched.
	 */
	private fun findLangIndex(isPopup: Boolean): Int {
		val langCodeList: MutableList<String> = if (isPopup) { popupLangCodeList } else { alertLangCodes }
		if (UiHelper.isListEmpty(langCodeList)) {
			return -1
		}

		var langIndex = -1
		val currLang = Locale.getDefault().language
		val enLang = AppConstants.languageEnglish
		val koLang = Locale.KOREAN.language
		var enLangIndex = -1
		var koLangIndex = -1

		langCodeList.forEachIndexed { index, lang ->
			if (langIndex == -1 && lang.equals(currLang, ignoreCase = true)) {
				langIndex = index
			}

			if (enLangIndex == -1 && lang.equals(enLang, ignoreCase = true)) {
				enLangIndex = index
			}

			if (koLangIndex == -1 && lang.equals(koLang, ignoreCase = true)) {
				koLangIndex = index
			}
		}

		if (langIndex == -1) {
			langIndex = if (enLangIndex != -1) { enLangIndex } else if (koLangIndex != -1) { koLangIndex } else { 0 }
		}

		if (isPopup) {
			popupLangIndex = langIndex
		} else {
			alertLangIndex = langIndex
		}

		return langIndex
	}

	/**
	 * The popup cache is used when the argument equals the popup title or URL list by content; any
	 * other list uses the alert cache. An index outside the list gives an empty string instead of
	 * throwing.
	 */
	private fun pickLocalized(list: List<String>): String {
		if (UiHelper.isListEmpty(list)) return ""

		val isPopup = list == popupTitleList || list == popupUrlList

		var langIndex = if (isPopup) popupLangIndex else alertLangIndex
		if (langIndex == -1) {
			langIndex = findLangIndex(isPopup)
		}

		if (langIndex < 0 || langIndex >= list.size ) {
			return ""
		}

		return list[langIndex]
	}

	/**
	 * This runs again when the data is read because a parsed notice can expire later. An
	 * expireTime of 0, left when no expire_time was given or it failed to parse, is always before
	 * the current time, so such a push never passes.
	 */
	private fun isValidPush(): Boolean {
		if (pushId <= 0) {
			SyLog.debug("invalid push id:" + pushId)
			return false
		}

		val ver = MyApplication.instance.verName
		if (minVer.isNotBlank()) {
			if (GeometryHelper.compareVersions(ver, minVer) == -1) {
				SyLog.debug("invalid ver :" + minVer)
				return false
			}
		}

		if (expireTime < System.currentTimeMillis()) {
			SyLog.debug("invalid expire time :" + DateUtils.describeTimestamp(expireTime))
			return false
		}

		return true
	}

	/**
	 * An entry is kept only if its lang is 2 or 3 characters long and it has a non-blank title or
	 * message. For example, "ko" is kept, while "k" and "kor_" are skipped. An element that is not
	 * an object throws, and parseJsonObject catches this and returns false.
	 */
	private fun parseAlerts(array: JSONArray?) {
		if (array == null || array.length() == 0) {
			SyLog.debug("alert is empty")
			return
		}

		SyLog.debug("alert body:" + array)

		var langStr: String
		var titleStr: String
		var messageStr: String

		for (index: Int in 0 until array.length()) {
			val obj = array.getJSONObject(index)
			if (!obj.has("lang")) {
				continue
			}

			langStr = obj.getString("lang")

			if (langStr.length < 2 || langStr.length >= 4) {
				continue
			}

			titleStr = if (obj.has("title")) {
				obj.getString("title")
			} else {
				""
			}

			messageStr = if (obj.has("message")) {
				obj.getString("message")
			} else {
				""
			}

			if (titleStr.isBlank() && messageStr.isBlank()) {
				continue
			}

			alertLangCodes.add(langStr)
			alertTitles.add(titleStr, )
			alertMessages.add(messageStr)
		}
	}

	/**
	 * type goes through setPopupType, so only 1 or 2 survive. A missing or empty url_body forces
	 * the type back to 0, which makes the popup getters return empty strings and isPopupValid
	 * fail.
	 */
	private fun parsePopupUrls(json: JSONObject) {
		if (json.has("type")) {
			setPopupType(json.getInt("type"))
		}

		if (!json.has("url_body")) {
			popupType = 0
			SyLog.debug("url body is empty")
			return
		}

		val array = json.getJSONArray("url_body")
		if (array.length() == 0) {
			popupType = 0
			SyLog.debug("url body is empty")
			return
		}

		if (json.has("url_flag")) {
			// toByte keeps only the low 8 bits, so a url_flag of 257 is stored as 1.
			popupUrlFlag = json.getInt("url_flag").toByte()
		}

		SyLog.debug("url body:$array")

		var langStr: String
		var titleStr: String
		var urlStr: String

		for (index: Int in 0 until array.length()) {
			val obj = array.getJSONObject(index)
			if (!obj.has("lang")) {
				continue
			}

			langStr = obj.getString("lang")

			// This uses the same 2-to-3-character rule as parseAlerts, and it adds to the three
			// lists together to keep them parallel.
			if (langStr.length < 2 || langStr.length >= 4) {
				continue
			}

			titleStr = if (obj.has("title")) {
				obj.getString("title")
			} else {
				""
			}

			urlStr = if (obj.has("url")) {
				obj.getString("url")
			} else {
				""
			}

			if (titleStr.isBlank() && urlStr.isBlank()) {
				continue
			}

			popupLangCodeList.add(langStr)
			popupTitleList.add(titleStr)
			popupUrlList.add(urlStr)
		}
	}

	/**
	 * New lists are assigned instead of clearing the old ones, so a list passed to the constructor
	 * is left unchanged.
	 */
	private fun reset() {
		pushId = 0
		minVer = ""
		expireTime = 0
		popupType = 0
		popupUrlFlag = 0
		popupLangCodeList = mutableListOf()
		popupTitleList = mutableListOf()
		popupUrlList  = mutableListOf()
		popupIsClosed = false
		alertLangCodes  = mutableListOf()
		alertTitles = mutableListOf()
		alertMessages  = mutableListOf()
		popupLangIndex = -1
		alertLangIndex = -1
	}

	fun getAlertMessage(): String {
		return pickLocalized(alertMessages)
	}

	fun getAlertTitle(): String {
		return pickLocalized(alertTitles)
	}

	override fun describeContents(): Int = 0

	fun getPopupTitle(): String {
		// An invalid popup type hides the title even when the lists hold entries.
		return if (popupType != 0) pickLocalized(popupTitleList) else ""
	}

	/**
	 * Only the popup fields and the push header are compared here; the alerts and cached indexes
	 * are not. hashCode uses the same fields, so equal objects hash equally.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is SystemPush) return false
		if (pushId != other.pushId) return false
		if (minVer != other.minVer) return false
		if (expireTime != other.expireTime) return false
		if (popupType != other.popupType) return false
		if (popupUrlFlag != other.popupUrlFlag) return false
		if (popupLangCodeList != other.popupLangCodeList) return false
		if (popupTitleList != other.popupTitleList) return false
		if (popupUrlList != other.popupUrlList) return false
		return popupIsClosed == other.popupIsClosed
	}

	fun getPopupUrl(): String {
		return if (popupType != 0) pickLocalized(popupUrlList) else ""
	}

	fun isPopupClosed(): Boolean {
		return popupIsClosed
	}

	fun getPopupType(): Int {
		return popupType
	}

	override fun hashCode(): Int {
		var result = pushId.hashCode()
		result = 31 * result + minVer.hashCode()
		result = 31 * result + expireTime.hashCode()
		result = 31 * result + popupType
		result = 31 * result + popupUrlFlag
		result = 31 * result + popupLangCodeList.hashCode()
		result = 31 * result + popupTitleList.hashCode()
		result = 31 * result + popupUrlList.hashCode()
		result = 31 * result + popupIsClosed.hashCode()
		return result
	}

	fun getPushIdString(): String {
		return pushId.toString()
	}

	fun getPushId(): Long {
		return pushId
	}

	/**
	 * This tests bits: with a stored flag of 3, passing 2 gives true and passing 4 gives false.
	 */
	fun hasUrlFlag(flag: Byte): Boolean {
		return (popupUrlFlag and flag).toInt() != 0
	}

	fun isAlertValid(): Boolean {
		if (!isValidPush()) {
			return false
		}

		// Any empty list, or a length mismatch among the three, rejects the alert.
		if (UiHelper.isListEmpty(alertLangCodes) || UiHelper.isListEmpty(alertTitles) || UiHelper.isListEmpty(alertMessages)) {
			SyLog.debug("invalid url body count: empty")
			return false
		}

		if (alertLangCodes.size != alertTitles.size || alertLangCodes.size != alertMessages.size) {
			SyLog.debug("invalid url body count(lang:${alertLangCodes.size}, title:${alertTitles.size}, message:${alertMessages.size}")
			return false
		}

		return true
	}

	fun isPopupValid(): Boolean {
		if (!isValidPush()) {
			return false
		}

		// A type of 0 comes from an invalid value or a missing url_body.
		if (popupType == 0) {
			SyLog.debug("invalid popup type :" + this.popupType)
			return false
		}

		if (UiHelper.isListEmpty(popupLangCodeList) || UiHelper.isListEmpty(popupTitleList) || UiHelper.isListEmpty(popupUrlList)) {
			SyLog.debug("invalid url body count: empty")
			return false
		}

		if (popupLangCodeList.size != popupTitleList.size || popupLangCodeList.size != popupUrlList.size) {
			SyLog.debug("invalid url body count(lang:${popupLangCodeList.size}, title:${popupTitleList.size}, url:${popupUrlList.size}")
			return false
		}

		return true
	}

	/**
	 * Blank or malformed text becomes null, which parseJsonObject rejects after clearing the
	 * earlier state.
	 */
	fun parseJsonString(isPopup: Boolean, json: String?): Boolean {
		var jsonRoot: JSONObject? = null

		try {
			if (json == null || json.isBlank()) {
				SyLog.debug("json string is empty")
			} else {
	 			jsonRoot = JSONObject(json)
			}
		} catch (ex: JSONException) {
			ex.printStackTrace()
		}

		return parseJsonObject(isPopup, jsonRoot)
	}

	fun parseJsonObject(isPopup: Boolean, jsonRoot: JSONObject?): Boolean {
		// Everything is cleared first, so a failed parse never leaves data from a previous parse;
		// it can still leave fields set before the failing step.
		reset()

		if (jsonRoot == null) {
			SyLog.debug("jsonRoot is empty")
			return false
		}

		var jsonPopupData: JSONObject? = null

		try {
			val buildMode = AppConfig.mode
			// Outside DEBUG builds, a notice marked is_test is dropped; a missing flag counts as
			// false.
			if (buildMode != AppModeChecker.BuildMode.DEBUG && (if (jsonRoot.has("is_test")) jsonRoot.getBoolean("is_test") else false)) {
				return false
			}

			if (jsonRoot.has("exclude_market")) {
				val marketArray = jsonRoot.getJSONArray("exclude_market")
				for (index: Int in 0 until marketArray.length()) {
					val market = marketArray.getString(index)
					// The notice is dropped when any non-blank entry equals AppConfig.startPage,
					// ignoring case.
					if (market.isNotBlank() && AppConfig.startPage.equals(market, ignoreCase = true)) {
						SyLog.debug("exclude market:" + AppConfig.startPage)
						return false
					}
				}
			}

			// 푸시 ID
			if (!jsonRoot.has("push_id")) {
				SyLog.debug("push id is empty")
				return false
			}

			pushId = jsonRoot.getLong("push_id")
			if (pushId <= 0) {
				SyLog.debug("push id is invalid")
				return false
			}

			// 지원 앱 버전
			if (jsonRoot.has("min_ver")) {
				val ver = MyApplication.instance.verName
				val minVersion = jsonRoot.getString("min_ver")
				minVer = minVersion
				// min_ver is stored even when blank. A compareVersions result of 1 for (min_ver,
				// current) drops the notice here, while isValidPush checks the reverse order for
				// -1.
				if (minVersion.isNotBlank() && GeometryHelper.compareVersions(minVersion, ver) == 1) {
					SyLog.warn("not support version(minVer:$minVersion, currVer:$ver")
					return false
				}
			}

			// 만료일
			val simpleDateFormat: DateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA)

			if (jsonRoot.has("expire_time")) {
				val expire = jsonRoot.getString("expire_time")

				try {
					expireTime = simpleDateFormat.parse(expire)?.time ?: 0
					if (expireTime < System.currentTimeMillis()) {
						SyLog.warn("expired:$expire(" + DateUtils.describeTimestamp(expireTime) + ")")
						return false
					}
				} catch (ex: ParseException) {
					ex.printStackTrace()
				}
			}

			var jsonTarget: JSONObject? = jsonRoot

			// In popup mode, the URL data sits under popup_data and alerts are read as well.
			// Otherwise the root itself carries type, url_flag, url_body and is_closed, which is
			// the shape toJsonString writes.
			if (isPopup) {
				// popup info
				if (jsonRoot.has("popup_data")) {
					jsonPopupData = jsonRoot.getJSONObject("popup_data")
				}

				if (jsonRoot.has("alert")) {
					val jsonAlert = jsonRoot.getJSONArray("alert")
					parseAlerts(jsonAlert)
				}

				jsonTarget = jsonPopupData
			} else {
				if (jsonRoot.has("is_closed")) {
					popupIsClosed = jsonRoot.getBoolean("is_closed")
				}
			}

			if (jsonTarget != null) {
				// url info
				parsePopupUrls(jsonTarget)
			}

			// Success only means the gates passed; whether a popup or alert can be shown is
			// decided by isPopupValid or isAlertValid.
			return true
		} catch (ex: Exception) {
			ex.printStackTrace()
		}

		return false
	}

	fun setPopupClosed(value: Boolean) {
		this.popupIsClosed = value
	}

	override fun toString(): String {
		return "SystemPush(pushId=$pushId, minVer=$minVer, expireTime=$expireTime, popupType=$popupType, popupUrlFlag=$popupUrlFlag, popupLangCodeList=$popupLangCodeList, popupTitleList=$popupTitleList, popupUrlList=$popupUrlList, popupIsClosed=$popupIsClosed)"
	}

	/**
	 * This returns an empty string unless the popup is currently valid, and alerts are never
	 * written.
	 */
	fun toJsonString(): String {
		if (!isPopupValid()) {
			return ""
		}

		var jsonData: JSONObject? = null

		try {
			if (popupLangCodeList.size > 0) {
				val jsonUrlPopup = JSONArray()

				for (index in 0 until popupLangCodeList.size) {
					val obj = JSONObject()
					val langStr = popupLangCodeList[index]
					// Entries with a blank language code are left out, and if all entries are
					// blank nothing is produced.
					if (langStr.isNotBlank()) {
						obj.put("lang", langStr)
						obj.put("title", popupTitleList[index])
						obj.put("url", popupUrlList[index])
						jsonUrlPopup.put(obj)
					}
				}

				if (jsonUrlPopup.length() == 0) {
					SyLog.warn("url body is empty")
				} else {
					jsonData = JSONObject()
					jsonData.put("url_flag", popupUrlFlag)
					jsonData.put("url_body", jsonUrlPopup)
				}
			}

			if (jsonData != null) {
				jsonData.put("push_id", pushId)

				if (minVer.isNotBlank()) {
					jsonData.put("min_ver", minVer)
				}

				// The expiry is written back in the same pattern and time zone used when it was
				// parsed.
				if (expireTime > 0) {
					val expireDate: Date = Date().apply { time = expireTime }
					val expireDateFormat: DateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA)
					jsonData.put("expire_time", expireDateFormat.format(expireDate))
				}

				jsonData.put("type", popupType)
				jsonData.put("is_closed", popupIsClosed)

				return jsonData.toString()
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
		}

		return ""
	}

	/**
	 * Only 1 and 2 are accepted; any other value is logged and stored as 0.
	 */
	fun setPopupType(value: Int) {
		var type = value

		if (type != 1 && type != 2) {
			SyLog.warn("invalid popup type:$type")
			type = 0
		}

		this.popupType = type
	}

	/**
	 * The write order must match the read order in createFromParcel, and the boolean is written as
	 * an int.
	 */
	override fun writeToParcel(out: Parcel, flags: Int) {
		out.writeLong(pushId)
		out.writeString(minVer)
		out.writeLong(expireTime)
		out.writeInt(popupType)
		out.writeByte(popupUrlFlag)
		out.writeStringList(popupLangCodeList)
		out.writeStringList(popupTitleList)
		out.writeStringList(popupUrlList)
		out.writeInt(if (popupIsClosed) 1 else 0)
	}

	companion object {
		@JvmField val CREATOR: Parcelable.Creator<SystemPush> = object : Parcelable.Creator<SystemPush> {
			// Alert lists are not parceled, so a copy rebuilt here has no alerts and picks its
			// language index again.
			override fun createFromParcel(parcel: Parcel) = SystemPush(
				parcel.readLong(),
				parcel.readString()!!,
				parcel.readLong(),
				parcel.readInt(),
				parcel.readByte(),
				parcel.createStringArrayList()!!,
				parcel.createStringArrayList()!!,
				parcel.createStringArrayList()!!,
				parcel.readInt() != 0
			)

			// Creates an array of the requested size with every slot null.
			override fun newArray(size: Int): Array<SystemPush?> = arrayOfNulls(size)
		}
	}
}
