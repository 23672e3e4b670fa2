/*
 * Decodes a fixed-length ASCII QR token into a shop id, a timestamp and a room id. It accepts the
 * token only when all three are positive and, when AppConfig.qrEnabled is set, the timestamp is
 * within 180 seconds of the device clock. The last two characters choose a shift from the
 * configured key table, and that shift is taken back off every other character. The parsed values
 * stay in fields, so a caller reads getShopId and getRoomId after a successful match.
 */
package app.qr

import app.qr.QrLoginHelper.LoginType
import app.qr.QrLoginHelper.QrConfig
import app.util.DateUtils
import app.util.StringUtils
import kr.co.solrerio.android.solrerio.AppConfig
import java.text.SimpleDateFormat
import java.util.Locale

class NatureQrDecoder : QrDecoder() {

	companion object {}

	/**
	 * These three fields are overwritten on each matchesQrCode call, even one that fails partway.
	 */
	private var shopId = 0L
	private var roomId = 0
	private var codeTimeMs: Long = 0

	// 기기 시각과 QR 코드 시각의 간격 확인
	private val isTimeValid: Boolean
		get() {
			// A device clock set before this fixed instant counts as invalid and fails the check.
			val invalidTime = 1413990000000L
			var timeMs = System.currentTimeMillis()
			if (timeMs < invalidTime) {
				log("fail curr time:" + DateUtils.describeTimestamp(invalidTime))
				return false
			} else {
				log("phone time:" + DateUtils.describeTimestamp(timeMs))
			}
			// The gap is absolute, so a code dated ahead of the phone counts as well; a gap of
			// 240000 ms is more than 180000 and logs 240 second.
			timeMs = Math.abs(timeMs - codeTimeMs)
			if (timeMs > 180000L) {
				val second = timeMs / 1000
				log("invalid interval :" + second + " second {valid:180 second}")
				return false
			}
			return true
		}

	override fun getType(): LoginType {
		return LoginType.NATURE_LOGIN
	}

	override fun getLogTag(): String {
		return "NatureQrLogin"
	}

	fun getRoomId(): Int {
		return roomId
	}

	fun getShopId(): Long {
		return shopId
	}

	override fun matchesQrCode(qrCode: String): Boolean {
		if (qrCode.length != QrConfig.instance.tokenLength) {
			log("invalid qr code length(" + qrCode.length + ")")
			return false
		}
		log("original code:$qrCode")
		var code = qrCode.toByteArray(Charsets.US_ASCII)
		val encodeTable = QrConfig.instance.keyBytes
		if (QrConfig.instance.keyLength != encodeTable.size) {
			log("encode table count invalid{ENCODE_TABLE_COUNT:" + QrConfig.instance.keyLength + ", ENCODE_TABLE.size:" + encodeTable.size + "}")
			return false
		}
		// table effective range
		val tableIndexBytes = byteArrayOf((code[QrConfig.instance.tokenLength - 2] - 'm'.toInt() + '0'.toInt()).toByte(), (code[QrConfig.instance.tokenLength - 1] - 'm'.toInt() + '0'.toInt()).toByte())
		// Each of the last two characters is lowered by 'm' minus '0', so 'm' becomes '0'; "mp"
		// gives "03", which is table index 3.
		val tableIndexHex = StringBuilder(2)
		for (c in tableIndexBytes) {
			tableIndexHex.append(c.toInt().toChar())
		}
		val tableIndex = StringUtils.parseInt(tableIndexHex.toString())
		if (tableIndex < 0 || tableIndex >= encodeTable.size) {
			log("invalid table index:$tableIndex")
			return false
		}
		// OK
		log("table index:$tableIndex")

		val decodeChunk = ByteArray(QrConfig.instance.tokenLength - 2)
		val decodeBuff = StringBuilder(QrConfig.instance.tokenLength - 2)
		// Each of the first tokenLength-2 bytes is lowered by the chosen key byte and raised by
		// '0', which turns it back into a digit character.
		for (i in decodeChunk.indices) {
			// decode
			decodeChunk[i] = (code[i] - encodeTable[tableIndex] + '0'.toInt()).toByte()
			decodeBuff.append(decodeChunk[i].toInt().toChar())
		}

		// shop guid(8), date(14), room guid(2)
		val decodeResult = decodeBuff.toString()
		// The substrings below read up to index 24, so the decoded text must hold at least 24
		// characters.
		log("decode result:$decodeResult")

		// shop guid
		var parseValue: String = decodeResult.substring(0, 8)
		shopId = StringUtils.parseLong(parseValue)
		log("shopId:$shopId")

		// date
		parseValue = decodeResult.substring(8, 22)
		log("code date:$parseValue")
		// The date is parsed with the configured pattern in the default locale; a parse exception
		// or a null result fails the match.
		val formatter = SimpleDateFormat(QrConfig.instance.dateFormat, Locale.getDefault())
		try {
			val parsed = formatter.parse(parseValue)
			codeTimeMs = parsed!!.time
			log("code time:" + DateUtils.describeTimestamp(codeTimeMs))
		} catch (e: Exception) {
			log("decode time exception:$parseValue")
			e.printStackTrace()
			return false
		}

		// room guid
		parseValue = decodeResult.substring(22, 24)
		roomId = StringUtils.parseInt(parseValue)
		log("room guid:$roomId")
		// 인식된 모든 정보가 유효하지 않을 경우
		if (shopId <= 0 || roomId <= 0 || codeTimeMs <= 0) {
			log("decode result fail {shopGuid:$shopId, roomGuid:$roomId, codeTimeMs:$codeTimeMs(" + DateUtils.describeTimestamp(codeTimeMs) + ")}")
			return false
		}

		// QR 코드가 최대 3분까지 유효하여 시간 간격이 너무 크면 사용자가 구 버전 QR 코드를 인식한 것.
		// 단, 튜토리얼 표시 전에는 시간 확인을 하지 않음.
		if (AppConfig.qrEnabled && !isTimeValid) {
			return false
		}
		return true
	}

}
