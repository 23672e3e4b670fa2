/*
 * Carries the outcome of one FtpManager task: the task id it belongs to and a result code, where
 * positive codes mean success and negative ones failure. describe turns a code into a log label,
 * for example -11 gives "FTP ResultCode : FAIL_LOGIN(-11)".
 */
package app.progress

class FtpResult(val taskType: Int) {

    class ResultCodes {
        companion object ResultCodeValue {
            const val SUCCESS = 1
            const val FAIL_CHANGE_PATH = -12
            const val SUCCESS_CONNECT_ALREADY = 2
            /**
             * FtpManager.notifyResult shuts down the worker and client when it sees this code.
             */
            const val FAIL_DISCONNECTED = -3
            const val FAIL_UNKNOWN = -1
            const val FAIL_NO_SOURCE_FILE = -4
            const val FAIL_NO_CONNECTED = -2
            const val FAIL_LOGIN = -11
            const val FAIL_CONNECT = -10
        }
    }

    companion object ResultCode {
        fun describe(code: Int): String {

            return "FTP ResultCode : " +
                    when (code) {
                        ResultCodes.SUCCESS -> "SUCCESS"
                        ResultCodes.FAIL_CHANGE_PATH -> "FAIL_CHANGE_PATH"
                        ResultCodes.SUCCESS_CONNECT_ALREADY -> "SUCCESS_CONNECT_ALREADY"
                        ResultCodes.FAIL_DISCONNECTED -> "FAIL_DISCONNECTED"
                        ResultCodes.FAIL_UNKNOWN -> "FAIL_UNKNOWN"
                        ResultCodes.FAIL_NO_SOURCE_FILE -> "FAIL_NO_SOURCE_FILE"
                        ResultCodes.FAIL_NO_CONNECTED -> "FAIL_NO_CONNECTED"
                        ResultCodes.FAIL_LOGIN -> "FAIL_LOGIN"
                        ResultCodes.FAIL_CONNECT -> "FAIL_CONNECT"
                        else -> "unknown result code"
                    } + "($code)"
        }
    }

    /**
     * Starts as -1, the same value as FAIL_UNKNOWN, so a task that ends without setting a code is
     * reported as an unknown failure.
     */
    var resultCode: Int = -1
}
