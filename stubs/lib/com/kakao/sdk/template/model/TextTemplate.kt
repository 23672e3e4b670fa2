// Stand-in for the Kakao SDK's message template models (com.kakao.sdk:template is not served by any
// registry): a text message with its link and buttons, as JSON for the share stand-ins.
package com.kakao.sdk.template.model

import org.json.JSONArray
import org.json.JSONObject

data class Link(val webUrl: String? = null, val mobileWebUrl: String? = null) {
    fun toJson(): JSONObject = JSONObject().put("web_url", webUrl).put("mobile_web_url", mobileWebUrl)
}

data class Button(val title: String, val link: Link) {
    fun toJson(): JSONObject = JSONObject().put("title", title).put("link", link.toJson())
}

data class TextTemplate(
    val text: String,
    val link: Link,
    val buttons: List<Button>? = null,
    val buttonTitle: String? = null
) {
    fun toJson(): JSONObject = JSONObject().put("object_type", "text").put("text", text)
        .put("link", link.toJson()).put("button_title", buttonTitle)
        .put("buttons", buttons?.let { list -> JSONArray(list.map { it.toJson() }) })
}
