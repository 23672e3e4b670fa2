/*
 * Holds one device push packet and converts it to and from JSON. The header keys are ver, mVer,
 * pType, pFlag, from, to (a one-element array) and sTime, plus a "body" object whose keys depend
 * on the packet type. The JSONObject constructor resets the fields and runs parseJson, which
 * throws JSONException on bad versions, unknown types, or ids and times that are not positive. So
 * fromJson either yields a checked packet or throws. toJson and buildBodyJson write the reverse
 * form, and buildFcmPayload wraps it for sending.
 */
package kr.co.solrerio.android.solrerio.push

import app.core.SyLog
import kr.co.solrerio.android.solrerio.chat.MessageTypes
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.util.DateUtils

class PushPacket {
    /**
     * Packets built with the id constructor keep version 4 and minimum version 2. Parsed packets
     * take both from the JSON.
     */
    private var packetVer: Int = 4
    private var packetMinVer: Int = 2
    var packetType: Int = -1
        private set
    private var flags: Int = 0
    var senderId: Long = 0
        private set
    var receiverId: Long = 0
        private set
    var sentTime: Long = 0
        private set
    var subId: Long = -1L
        private set
    var stringBody: String? = null
        private set

    /**
     * Performs no checks. packetType stays -1 until setContent, and toJson throws for that type.
     */
    constructor(senderId: Long, receiverId: Long, sentTimeStamp: Long) {
        this.senderId = senderId
        this.receiverId = receiverId
        sentTime = sentTimeStamp
    }

    /**
     * Fields are reset to -1 or null so none of the delegated constructor's defaults, such as
     * versions 4 and 2, survive. A JSONException from parseJson propagates out of the constructor.
     */
    @Throws(JSONException::class)
    constructor(jsonObj: JSONObject) : this(-1L, -1L, -1L) {
        //
        //  기본 값 초기화
        //
        packetVer = -1
        packetMinVer = -1
        packetType = -1
        subId = -1L
        stringBody = null
        parseJson(jsonObj)
    }

    //
    // Json
    //
    @Throws(JSONException::class)
    protected fun buildBodyJson(): JSONObject {
        val jsonBody = JSONObject()

        // Type 1 writes "tm". Types 2 and 3 write "id" and an optional "tm", 0xFF01 writes
        // "msg_ids", and 0x101 to 0x105 write only "id", which parseJson ignores on reading.
        when (packetType) {
            1 -> jsonBody.put("tm", stringBody)

            2, 3 -> {
                jsonBody.put("id", subId)
                if (!stringBody.isNullOrBlank()) {
                    jsonBody.put("tm", stringBody)
                }
            }

            0xFF01 -> jsonBody.put("msg_ids", stringBody)
            0x101, 0x102, 0x103, 0x104, 0x105 -> jsonBody.put(
                "id",
                subId
            )

            else ->
                throw JSONException("Not supported(packetType:" + Integer.toHexString(this.packetType) + ")")
        }
        return jsonBody
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonMsg = JSONObject()
        jsonMsg.put("ver", packetVer)
        jsonMsg.put("mVer", packetMinVer)
        jsonMsg.put("pType", packetType)
        jsonMsg.put("pFlag", flags)
        jsonMsg.put("from", senderId)
        val jsonReceivers = JSONArray()
        jsonReceivers.put(receiverId)
        // Only one receiver is written, matching parseJson, which accepts "to" only when it holds
        // exactly one id.
        jsonMsg.put("to", jsonReceivers)
        jsonMsg.put("sTime", sentTime)
        // body tag
        jsonMsg.put("body", buildBodyJson())
        return jsonMsg
    }

    //
    //  Flags
    //
    val isCheckTo: Boolean
        get() = (flags and 2) == 0

    /**
     * Each flag reads as on while its bit is clear. Flags 0 make isCheckTo and isResponseRequired
     * both true, and flags 2 turn off only isCheckTo.
     */
    val isResponseRequired: Boolean
        get() = (flags and 1) == 0

    /**
     * Reads versions, type, flags, body, then from, to and sTime, in that order. The first problem
     * throws, leaving later fields at their reset values.
     */
    @Throws(JSONException::class)
    protected fun parseJson(jsonObj: JSONObject) {
        packetVer = jsonObj.getInt("ver")
        // The check below accepts only when both versions are positive, mVer is at most 4 and ver
        // is not below mVer. For example, ver 5 with mVer 4 passes, ver 3 with mVer 4 fails, and
        // ver 4 with mVer 5 fails.
        packetMinVer = jsonObj.getInt("mVer")
        // 버전정보 체크한다.
        if (packetVer <= 0 || packetMinVer <= 0 || packetMinVer > 4 || packetVer < packetMinVer) {
            throw JSONException("invalid packet ver(packetVer:$packetVer, packetMinVer:$packetMinVer)")
        }

        packetType = jsonObj.getInt("pType")
        // pFlag is read only from version 3 on. Older packets get flags 0, meaning check-to and
        // response are both on.
        flags =
            if (packetVer >= 3 && jsonObj.has("pFlag")) jsonObj.getInt(
                "pFlag"
            ) else 0

        //
        // body type 체크 및 내용 파싱
        //
        var strErr: String? = null
        val jsonBody = jsonObj.getJSONObject("body")
        when (packetType) {
            1 -> stringBody = jsonBody.getString("tm")

            2, 3 -> {
                subId = jsonBody.getLong("id")
                if (jsonBody.has("tm")) {
                    stringBody = jsonBody.getString("tm")
                }
            }

            0xFF01 -> stringBody = jsonBody.getString("msg_ids")
            // 0x101 sets subId 1 and 0x102 to 0x105 set 0 without reading the body. A "body"
            // object must still be present, or getJSONObject throws.
            0x101 -> subId = 1L
            0x102, 0x103, 0x104, 0x105 -> subId = 0L

            else -> strErr = "invalid packet type:" + Integer.toHexString(this.packetType)
        }
        if (!strErr.isNullOrBlank()) {
            throw JSONException(strErr)
        }

        senderId = jsonObj.getLong("from")
        val jsonReceivers = jsonObj.getJSONArray("to")
        // A "to" array of any other length gives -1, which then fails the receiver check below.
        receiverId = if (jsonReceivers.length() == 1) jsonReceivers.getLong(0) else -1
        sentTime = jsonObj.getLong("sTime")
        if (senderId <= 0) {
            throw JSONException("invalid sender id")
        } else if (receiverId <= 0) {
            throw JSONException("invalid receiverId id")
        } else if (sentTime <= 0) {
            throw JSONException("invalid sent time")
        }
    }

    /**
     * Performs no validation, so an unsupported type makes the next toJson call throw.
     */
    fun setContent(packetType: Int, subId: Long, body: String?) {
        this.packetType = packetType
        this.subId = subId
        stringBody = body
    }

    override fun toString(): String {
        val strRet = "packetVer:$packetVer" +
                "\npacketMinVer:$packetMinVer" +
                "\npacketType:${MessageTypes.TypeNameResolver.describe(packetType)}" +
                "\nflag:${flagsToString(flags)}" +
                "\nsenderId:$senderId" +
                "\nreceiverId:$receiverId" +
                "\nsentTime:${DateUtils.describeTimestamp(sentTime)}" +
                "\nsubId:$subId" +
                "\nstrBody:$stringBody" +
                "\n"

        return strRet
    }

    companion object {
        //
        // build
        //
        fun buildFcmPayload(packet: PushPacket?): JSONObject? {
            // Returns null when the packet is null or toJson throws. Otherwise the result is
            // {"for_fcm":{"collapse":…,"delay_while_idle":false,"custom_field":{"data":packet
            // JSON}}}. The inner key "data" is the key onMessageReceived reads.
            if (packet == null) {
                SyLog.warn("pushPacket is empty")
                return null
            }

            val customFieldKey = "data"

            var jsonCustomField: JSONObject?
            try {
                jsonCustomField = JSONObject().apply { put(customFieldKey, packet.toJson()) }
            } catch (e: Exception) {
                jsonCustomField = null
                e.printStackTrace()
            }
            if (jsonCustomField == null) {
                SyLog.warn("pushPacket customFieldJson empty")
                return null
            }

            var finalJson: JSONObject? = null
            try {
                val root = JSONObject()
                val keyForFcm = "for_fcm"

                val payload = JSONObject().apply {
                    val keyCollapse = "collapse"
                    // toInt keeps the low 32 bits of the millisecond clock, so the value can be
                    // negative, and toString(16) then gives a leading minus sign. The values 5238
                    // and 5239 are replaced by 5240, which is "1478" in hex.
                    val timeMillis = System.currentTimeMillis().toInt()
                    val collapseValue = if (timeMillis == 5238 || timeMillis == 5239) 5240 else timeMillis
                    put(keyCollapse, collapseValue.toString(16))
                    put("delay_while_idle", false)
                    put("custom_field", jsonCustomField)
                }
                root.put(keyForFcm, payload)
                finalJson = root
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return finalJson
        }

        /**
         * Throws JSONException for malformed text and for every check in parseJson.
         */
        @Throws(JSONException::class)
        fun fromJson(stringJson: String): PushPacket {
            val jsonObj = JSONObject(stringJson)
            return PushPacket(jsonObj)
        }

        /**
         * Bit 1 becomes NOT_RESPONSE and bit 2 NOT_CHECK_TO, joined by commas. 0 gives "NONE", 3
         * gives "NOT_RESPONSE,NOT_CHECK_TO", and a nonzero value with neither bit set, such as 4,
         * gives an empty string.
         */
        fun flagsToString(value: Int): String {
            val strRet = StringBuilder()
            if (value != 0) {
                if ((value and 1) != 0) {
                    strRet.append("NOT_RESPONSE")
                    strRet.append(",")
                }
                if ((value and 2) != 0) {
                    strRet.append("NOT_CHECK_TO")
                    strRet.append(",")
                }

                // Removes the trailing comma left after the last appended name.
                if (strRet.isNotEmpty() && strRet[strRet.length - 1] == ',') {
                    strRet.deleteCharAt(strRet.length - 1)
                }
            } else {
                strRet.append("NONE")
            }
            return strRet.toString()
        }
    }
}
