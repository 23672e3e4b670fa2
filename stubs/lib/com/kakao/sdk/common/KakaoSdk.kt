// Stand-in for the Kakao SDK's KakaoSdk (com.kakao.sdk:common is not served by any registry): keeps
// the application context and the native app key that the share stand-ins put in their links.
package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {
    lateinit var applicationContext: Context
        private set
    lateinit var appKey: String
        private set

    fun init(context: Context, appKey: String) {
        applicationContext = context.applicationContext
        this.appKey = appKey
    }
}
