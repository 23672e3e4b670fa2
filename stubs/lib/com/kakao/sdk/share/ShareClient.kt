// Stand-in for the Kakao SDK's ShareClient (com.kakao.sdk:share is not served by any registry):
// sharing through KakaoTalk is available only where the KakaoTalk package is installed; the share
// intent carries the template as JSON to KakaoTalk, and blank link fields come back as warnings.
package com.kakao.sdk.share

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.template.model.TextTemplate

class SharingResult(val intent: Intent, val warningMsg: Map<String, String>, val argumentMsg: Map<String, String>)

class ShareClient private constructor() {
    fun isKakaoTalkSharingAvailable(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(TALK_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun shareDefault(context: Context, template: TextTemplate, callback: (SharingResult?, Throwable?) -> Unit) {
        if (!isKakaoTalkSharingAvailable(context)) {
            callback(null, IllegalStateException("KakaoTalk is not installed"))
            return
        }
        val json = template.toJson().toString()
        val uri = Uri.Builder().scheme("kakaolink").authority("send")
            .appendQueryParameter("appkey", KakaoSdk.appKey)
            .appendQueryParameter("template_json", json).build()
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(TALK_PACKAGE)
        val warnings = HashMap<String, String>()
        (listOf("link" to template.link) + (template.buttons ?: emptyList()).mapIndexed { i, b -> "buttons[$i].link" to b.link })
            .forEach { (key, link) -> if (link.webUrl.isNullOrBlank() && link.mobileWebUrl.isNullOrBlank()) warnings[key] = "no url" }
        callback(SharingResult(intent, warnings, mapOf("template_json" to json)), null)
    }

    companion object {
        const val TALK_PACKAGE = "com.kakao.talk"
        val instance by lazy { ShareClient() }
    }
}
