package kr.co.solrerio.android.solrerio.chat

object MessageTypes {

    private var cachedTypes: String? = null
    private val lock: String = ""


    /**
     * 모든 메시지 타입의 리스트를 반환 합니다.
     *
     * @return 모든 메시지 타입의 리스트를 반환 합니다.
     */
    fun getTypeList(): String {
        // Double-checked build, so the list is built once and later calls skip the lock.
        if (cachedTypes == null || cachedTypes!!.isBlank()) {
            synchronized(lock) {
                if (cachedTypes == null || cachedTypes!!.isBlank()) {
                    // Only user-visible chat and booking types. System, unknown and receive-check
                    // types are left out. The result reads (1,2,3,257,258,259,260,261).
                    val types = intArrayOf(MSG_TEXT_MESSAGE, MSG_BIG_EMOTICON, MSG_AUTO_TEXT, MSG_BOOKING_INVITE, MSG_BOOKING_ACCEPT, MSG_BOOKING_DENIED, MSG_BOOKING_CANCEL, MSG_BOOKING_CONNECT)
                    val stringBuilder = StringBuilder("(")
                    for (i in types) {
                        stringBuilder.append(i).append(",")
                    }
                    // The array is never empty, so the last character exists. This drops the comma
                    // left by the loop.
                    if (stringBuilder[stringBuilder.length - 1] == ',') {
                        stringBuilder.deleteCharAt(stringBuilder.length - 1)
                    }
                    cachedTypes = stringBuilder.append(")").toString()
                }
            }
        }
        return cachedTypes!!
    }

    // 메세지 타입별 상수
    const val MSG_SYSTEM_MESSAGE_ROOM_ENTER = 0x0201 /* 방입장 시스템메세지 */
    const val MSG_SYSTEM_MESSAGE_ROOM_LEAVE = 0x0202 /* 방퇴장 시스템메세지 */

    const val MSG_TEXT_MESSAGE = 0x0001 /* 일반텍스트 */
    const val MSG_BIG_EMOTICON = 0x0002 /* 큰이모티콘 */
    const val MSG_AUTO_TEXT = 0x0003 /* 자동응답 */

    const val MSG_BOOKING_INVITE = 0x0101 /* 부킹신청 */
    const val MSG_BOOKING_ACCEPT = 0x0102 /* 부킹수락 */
    const val MSG_BOOKING_DENIED = 0x0103 /* 부킹거부 */
    const val MSG_BOOKING_CANCEL = 0x0104 /* 부킹취소 */
    const val MSG_BOOKING_CONNECT = 0x0105 /* 연결완료 */


    /**
     * Has its own "UNKNOWN" label, separate from the fallback used for unmapped values.
     */
    const val MSG_UNKNOWN = 0xFFFF
    const val MSG_RECV_CHECK = 0xFF01 /* 받기확인 팻 */


    /**
     * 메시지 타입명 해석기 클래스
     */
    object TypeNameResolver {

        /**
         * 해당 타입값에 대한 설명 문자열을 반환합니다.
         *
         * @param type 메시지 타입
         * @return 해당 타입값에 대한 설명 문자열
         */
        fun describe(type: Int): String {
            var sign = when (type) {
                MSG_RECV_CHECK -> "RECV_CHECK"
                MSG_SYSTEM_MESSAGE_ROOM_ENTER -> "ROOM_ENTER"
                MSG_SYSTEM_MESSAGE_ROOM_LEAVE -> "ROOM_LEAVE"
                MSG_TEXT_MESSAGE -> "TEXT_MESSAGE"
                MSG_BIG_EMOTICON -> "BIG_EMOTICON"
                MSG_AUTO_TEXT -> "AUTO_TEXT"
                MSG_BOOKING_INVITE -> "BOOKING_INVITE"
                MSG_BOOKING_ACCEPT -> "BOOKING_ACCEPT"
                MSG_BOOKING_DENIED -> "BOOKING_DENIED"
                MSG_BOOKING_CANCEL -> "BOOKING_CANCEL"
                MSG_BOOKING_CONNECT -> "BOOKING_CONNECT"
                MSG_UNKNOWN -> "UNKNOWN"
                else -> "Uknown type"
            }
            // Hex without 0x or padding: 0x0104 gives "BOOKING_CANCEL(104)", 0x0001 gives
            // "TEXT_MESSAGE(1)".
            sign += "(" + Integer.toHexString(type) + ")"
            return sign
        }
    }

}
