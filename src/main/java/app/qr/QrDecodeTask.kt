/*
 * Runs on the executor and tries each decoder registered in QrLoginHelper, in order, keeping the
 * first one that matches the code. On completion it reports 1 to the listener when a decoder was
 * found and 0 otherwise.
 */
package app.qr

import app.callback.TaskCallback
import app.core.ExecutorTask

class QrDecodeTask( private val qrCode: String, private val listener: TaskCallback) : ExecutorTask<Void, Void, Any>() {
	private var decoder: QrDecoder? = null

	protected fun findDecoder(vararg params: Void?): QrDecoder? {
		for (decoder in QrLoginHelper.instance.handlers as List<QrDecoder>) {
			if (decoder.matchesQrCode(qrCode)) {
				return decoder
			}
		}
		return null
	}

	fun getDecoder(): QrDecoder? {
		return decoder
	}

	protected fun applyDecoder(result: QrDecoder?) {
		super.onPostExecute(result)
		// A cancelled task leaves decoder null, so it reports 0.
		if (!isCancelled) {
			decoder = result
		}
		listener.onTaskFinished(this, if (null != decoder) 1 else 0)
	}

	override fun doInBackground(vararg params: Void?): Any? {
		return findDecoder(*params)
	}

	override fun onPostExecute(result: Any?) {
		applyDecoder(result as QrDecoder?)
	}
}
