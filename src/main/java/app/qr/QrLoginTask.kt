/*
 * Sends the shop and room ids from a decoded NatureQrDecoder, along with the signed-in user id, to
 * the QR login URL. It turns the reply into a LoginResult and a text for display. onPreExecute
 * fills in the URL, the user id and the language and resets resultCode, so it must run before
 * doInBackground makes the HTTP call. onPostExecute then picks the text and notifies the listener.
 * When AppConfig.qrEnabled is off, no request is sent and the result is SUCCESS.
 */
package app.qr

import app.callback.TaskCallback
import app.core.ExecutorTask
import app.qr.QrLoginHelper.LoginResult
import app.util.HttpRequest
import app.util2.TaskUtil
import auth.UserSession
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class QrLoginTask(qrDecoder: NatureQrDecoder, private val finishListener: TaskCallback) : ExecutorTask<Void, Void, Any>() {

	/**
	 * A marker code that stays in place when no reply is parsed; it then appears as "(-9999)"
	 * after the generic failure text.
	 */
	private val defaultCode = -9999
	private val shopIdx: Long = qrDecoder.getShopId()
	private val roomIdx: Int = qrDecoder.getRoomId()
	/**
	 * This is lateinit, so reading it before onPreExecute or setReqUrlInfo throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var _reqUrlInfo: WebUrls.UrlResult
	private var resultCode = 0
	private var resultMessage: String? = null

	private var userId: String = ""
	private var language: String = ""
	private var resultText: String = ""
	private var result: LoginResult = LoginResult.FAIL_UNKNOWN

	fun getResult():LoginResult{
		return result
	}

	fun getResultText():String{
		return resultText
	}

	fun getReqUrlInfo(): WebUrls.UrlResult {
		return _reqUrlInfo
	}

	fun setReqUrlInfo(value: WebUrls.UrlResult) {
		_reqUrlInfo = value
	}

	protected fun requestQrLogin(vararg params: Void?): LoginResult {
		if (!AppConfig.qrEnabled) {
			resultCode = 1
			return LoginResult.SUCCESS
		}
		// 네트웍 통신 매개변수
		val reqParams = HttpRequest.RequestParams()
		reqParams.put("shop_idx", shopIdx)
		reqParams.put("room_idx", roomIdx)
		reqParams.put("mb_id", userId)
		QrLoginHelper.instance.logMessage("shop_idx:" + shopIdx + ", room_idx:" + roomIdx + ", user guid:" + userId)
		// 요청 URL
		val reqAddr = _reqUrlInfo.url
		// 통신 수행
		val qrloginRequest = HttpRequest(reqAddr, reqParams)
		if (_reqUrlInfo.external) {
			qrloginRequest.markExternal()
		}
		// 결과 확인
		// (네트웍 통신이 완료되고 정상인 경우)
		if (qrloginRequest.send() && qrloginRequest.isSuccess) {
			// 결과 문자열
			val response = qrloginRequest.responseBody!!
			QrLoginHelper.instance.logMessage("response : $response")
			// 결과 레벨
			QrLoginHelper.instance.logMessage("=> is_success : {1:success, else:fail}")
			// default
			var ret: LoginResult = LoginResult.FAIL_UNKNOWN
			try {
				val resultJson = JSONObject(response)
				// A missing is_success field or a malformed body throws JSONException, which
				// leaves ret as FAIL_UNKNOWN.
				resultCode = resultJson.getInt("is_success")
				ret = when (resultCode) {
					-1 -> {
						LoginResult.ALREADY_LOGGED_IN
					}
					1 -> {
						LoginResult.SUCCESS
					}
					else -> {
						LoginResult.FAIL_REQ
					}
				}
				if(language.isBlank()){
					language = "en"
				}
				// The message key follows the device language, so "ko" reads msg_ko and falls back
				// to msg_en when msg_ko is absent; if neither is present, resultMessage stays
				// null.
				var textField = "msg_$language"
				if(!resultJson.has(textField)){
					if( "msg_en" != textField && resultJson.has("msg_en")){
						textField = "msg_en"
					}
				}
				if(resultJson.has(textField)){
					resultMessage = resultJson.getString(textField)
				}
			} catch (e: JSONException) {
				QrLoginHelper.instance.logMessage(e.localizedMessage)
				e.printStackTrace()
			}
			return ret
		}
		// This is reached when sending fails or the response is not a success.
		return LoginResult.FAIL_REQ
	}

	protected fun applyResult(prResult: LoginResult) {
		super.onPostExecute(prResult)
		QrLoginHelper.instance.logMessage("result:$prResult")
		// default
		result = prResult
		// A non-blank message from the server takes precedence over the local string resources.
		if(null != resultMessage && resultMessage!!.isNotBlank()){
			resultText = resultMessage!!
		} else{
			// 결과 메시지 처리
			val msgRecId = when(resultCode){
				1 -> R.string.qrcode_login__msg_login_success
				-1 -> R.string.qrcode_login__msg_login_fail_already_login
				-2 -> R.string.qrcode_login__msg_login_fail_over_member
				-3 -> R.string.qrcode_login__msg_login_fail_case2
				-4 -> R.string.qrcode_login__msg_login_fail_room_ready
				-5 -> R.string.qrcode_login__msg_login_fail_retry
				11 -> R.string.qrcode_login__msg_login_fail_not_lesson_member
				12 -> R.string.qrcode_login__msg_login_fail_guest_member
				13 -> R.string.qrcode_login__msg_login_fail_over_reserve_time
				14 -> R.string.qrcode_login__msg_login_fail_invalid_day_of_the_week
				15 -> R.string.qrcode_login__msg_login_fail_invalid_reseve_time
				16 -> R.string.qrcode_login__msg_login_fail_over_using_count
				else -> -1
			}
			// 결과 값 교체
			val context = MyApplication.instance.applicationContext
			// Unmapped codes show the generic failure with the code attached, so code 7 gives
			// "...(7)" and a failed request gives "(-9999)".
			if(msgRecId == -1){
				resultText = context.getString(R.string.qrcode_login__msg_login_fail) + "($resultCode)"
			} else{
				resultText = context.getString(msgRecId)
			}

		}
		// 작업 완료 리스너 호출
		finishListener.onTaskFinished(this, 0)
	}

	override fun doInBackground(vararg params: Void?): Any? {
		return requestQrLogin(*params)
	}

	override fun onPostExecute(result: Any?) {
		applyResult(result as LoginResult)
	}

	override fun onPreExecute() {
		super.onPreExecute()
		// 요청 URL
		setReqUrlInfo(WebUrls.getPageUrl(R.string.url_svc__qrcode_login_new))
		// 등록된 사용자 ID
		userId = UserSession.getInstance().userId
		// This is the ISO language code of the default locale, such as "en", and it selects the
		// msg_ field read above.
		language = Locale.getDefault().language

		resultCode = defaultCode
		TaskUtil.checkTask(this)
	}
}
