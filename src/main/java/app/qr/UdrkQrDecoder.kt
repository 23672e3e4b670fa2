/*
 * Recognizes and parses a QR authorization code. The first character must be the UDRK_AUTH type
 * code, and the rest decrypts into four '|'-separated fields: task type, task id, auth code and an
 * expiry timestamp in milliseconds. matchesQrCode checks each field and stores the first three
 * only on success, and UdrkAuthTask later reads them through the getters.
 */
package app.qr

import app.util.AesCipher
import app.util.DateUtils
import kr.co.solrerio.android.solrerio.AppConfig

class UdrkQrDecoder : QrDecoder() {
    companion object {
        /**
         * Shared by all instances and built lazily on the first match attempt from the two
         * credential keys.
         */
        private var cipher: AesCipher? = null
    }

    private var taskType = 0
    private var taskId = ""
    private var authCode = 0L

    override fun getLogTag(): String =
        "UdrkQrAuth"

    override fun getType(): QrLoginHelper.LoginType =
        QrLoginHelper.LoginType.UDRK_AUTH

    override fun matchesQrCode(qrCode: String): Boolean {
        if (cipher == null) {
            QrLoginHelper.AppCredentials.instance.let { creds ->
                cipher = AesCipher(String(creds.getSecretKeyOne()), String(creds.getSecretKeyTwo()))
            }
        }

        log("""original qr code:$qrCode""")
        // At least the type character plus one encoded character is needed.
        if (qrCode.length < 2) {
            log("""invalid qr code length(${qrCode.length})""")
            return false
        }

        if (qrCode[0] != QrLoginHelper.LoginType.UDRK_AUTH.code) {
            log("qr code type is invalid")
            return false
        }

        // Any exception, such as a failed decrypt or a non-numeric field, makes the match false;
        // the return false calls inside the inline let and apply blocks return from matchesQrCode
        // itself.
        return try {
            qrCode.substring(1).let { encoded ->
                cipher!!.decrypt(encoded).split('|')
            }.let { segments ->
                if (segments.size != 4) {
                    log("""auth qr code segment count is invalid{current:${segments.size}, valid:4}""")
                    return false
                }

                val intValue = segments[0].toInt()
                if (intValue !in QrLoginHelper.AppCredentials.instance.getAppIds()) {
                    log("""invalid task type($intValue)""")
                    return false
                }

                val idValue = segments[1].apply {
                    if (length != 32) {
                        log("""invalid task id($this)""")
                        return false
                    }
                }

                val codeValue = segments[2].toLong().apply {
                    if (this <= 0) {
                        log("""invalid qr auth code($this)""")
                        return false
                    }
                }

                segments[3].toLong().apply {
                    // Expiry is enforced only when AppConfig.qrEnabled is true; a timestamp one
                    // second in the past fails then but passes otherwise.
                    if (AppConfig.qrEnabled &&
                            this < System.currentTimeMillis()
                    ) {
                        log("""qr code is expired.(${DateUtils.describeTimestamp(this)})""")
                        return false
                    }

                    // Assigned only after every check passes, so a failed match leaves the
                    // previous values in place.
                    taskType = intValue
                    taskId = idValue
                    authCode = codeValue

                    log("""decoding result: {taskType:$taskType, taskId:$taskId, qrAuthCode:$authCode, qrExpireTime:${DateUtils.describeTimestamp(
                            this
                    )}}""")
                }
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun getTaskType(): Int {
        return taskType
    }

    fun getTaskId(): String {
        return taskId
    }

    fun getAuthCode(): Long {
        return authCode
    }
}
