/*
 * An enum of payment outcome codes; toString prints a fixed prefix and a label picked by the
 * numeric code, so FINISH prints as "INICIS_FINISH".
 */
package payment.inicis

enum class InicisResult private constructor(private val code: Int) {

    FINISH(1),
    FAIL_UNKNOWN(-1),
    FAIL_NO_LOGIN(-2),
    FAIL_INVALID_PARAM(-3),
    FAIL_PARAM_ENCODING(-4),
    FAIL_INICIS_PURCHASE(-5);

    override fun toString(): String {
        val b = StringBuffer()
        b.append("Inicis Purcahse Result : ")
        when (code) {
            -5 -> b.append("FAIL_INICIS_PURCHASE")
            -4 -> b.append("FAIL_PARAM_ENCODING")
            -3 -> b.append("FAIL_INVALID_PARAM")
            -2 -> b.append("FAIL_NO_LOGIN")
            -1 -> b.append("FAIL_UNKNOWN")
            1 -> b.append("INICIS_FINISH")
            else -> b.append("invalid")
        }
        return b.toString()
    }

}
