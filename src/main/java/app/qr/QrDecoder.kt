/*
 * Base for QR formats: subclasses decide matching and login type, and log prefixes each message
 * with the subclass tag, fetched once.
 */
package app.qr

import app.core.SyLog
import app.qr.QrLoginHelper.LoginType

abstract class QrDecoder {
	private var logTag = ""

	abstract fun matchesQrCode(qrCode: String): Boolean
	abstract fun getType(): LoginType
	protected abstract fun getLogTag(): String

	protected fun log(log: String) {
		if (logTag.isBlank()) {
			logTag = getLogTag()
		}
		val msg = "[$logTag] $log"
		SyLog.verboseWithTag("OK_qr", msg, 7)
	}
}
