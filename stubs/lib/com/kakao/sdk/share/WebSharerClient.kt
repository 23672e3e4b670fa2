// Stand-in for the Kakao SDK's WebSharerClient (com.kakao.sdk:share is not served by any registry):
// the web sharer link for a template, with the app key and the template as JSON in its query.
package com.kakao.sdk.share

import android.net.Uri
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.template.model.TextTemplate

class WebSharerClient private constructor() {
    fun makeDefaultUrl(template: TextTemplate): Uri = Uri.parse(SHARER_URL).buildUpon()
        .appendQueryParameter("app_key", KakaoSdk.appKey)
        .appendQueryParameter("validation_action", "default")
        .appendQueryParameter("validation_params", template.toJson().toString()).build()

    companion object {
        const val SHARER_URL = "https://sharer.kakao.com/picker/link"
        val instance by lazy { WebSharerClient() }
    }
}
