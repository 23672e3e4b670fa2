/*
 * Extends HttpRequest to change each request just before it is sent. If the URL is https, it sets
 * up SSL. It then adds a fixed set of X-UDR-* headers: API key, OS SDK level, app version code,
 * country, language and session access token. When AppConfig.serverType is nonzero, it also adds a
 * dev_check parameter. Locale and token are read when the object is constructed, so setCountryCode
 * must be called before prepare to take effect.
 */
package app.web

import android.os.Build
import app.util.HttpRequest
import auth.UserSession
import java.util.Locale
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication

///////////////////////////////////////////// 통신 처리 /////////////////////////////////////////////
class ApiHeaderRequest(reqUrl: String, params: HttpRequest.RequestParams?) : HttpRequest(reqUrl, params) {

    companion object{
        private val appVersion = MyApplication.instance.versionCode.toString()
    }

    private val apiKey: String = "YOUR_API_KEY"
    /**
     * Only country is a var, so that setCountryCode can replace the locale default after
     * construction.
     */
    private var countryCode: String = Locale.getDefault().country
    private val languageCode: String = Locale.getDefault().language
    private val accessToken: String = UserSession.getInstance().accessToken

    private var addHeaders: Boolean = true // 콜러에 따라 헤더를 더할지 말지

    override fun prepare(): Boolean {
        if (getUrl().startsWith("https://")) {
            setupSsl()
        }

        if (addHeaders) {
            addHeader("X-UDR-ApiKey", apiKey)
            addHeader("X-UDR-OsVer", Build.VERSION.SDK_INT.toString())
            addHeader("X-UDR-AppVer", appVersion)
            addHeader("X-UDR-Country", countryCode)
            addHeader("X-UDR-Language", languageCode)
            addHeader("X-UDR-AccessToken", accessToken)
        }

        // 개발 모드일 때 dev_check 파라미터를 추가
        AppConfig.let { config ->
            if (config.serverType != 0) {
                // With no params passed in, it creates an empty set in the request's encoding so
                // the put below has a target.
                if(getParams() == null) {
                    val param = HttpRequest.RequestParams(getEncoding())
                    setParams(param)
                }
                getParams()!!.put("dev_check", "OKONUDR20240116-${config.serverType}", 0)
            }
        }
        return super.prepare()
    }

    fun setCountryCode(newCode: String) {
        countryCode = newCode
    }
}
