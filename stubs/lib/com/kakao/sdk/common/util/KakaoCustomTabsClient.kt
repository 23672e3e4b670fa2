// Stand-in for the Kakao SDK's KakaoCustomTabsClient (com.kakao.sdk:common is not served by any
// registry): opens a link in a browser with an ACTION_VIEW intent.
package com.kakao.sdk.common.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object KakaoCustomTabsClient {
    private const val CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService"

    /** In the default browser that supports Custom Tabs; UnsupportedOperationException when none does. */
    fun openWithDefault(context: Context, uri: Uri) {
        val pm = context.packageManager
        val browser = pm.resolveActivity(Intent(Intent.ACTION_VIEW, uri), 0)?.activityInfo?.packageName
        val tabs = pm.queryIntentServices(Intent(CUSTOM_TABS_SERVICE), 0).map { it.serviceInfo.packageName }
        val pkg = browser?.takeIf { it in tabs } ?: tabs.firstOrNull()
            ?: throw UnsupportedOperationException("No browser supports Custom Tabs")
        open(context, uri, pkg)
    }

    /** In any browser; ActivityNotFoundException when nothing opens the link. */
    fun open(context: Context, uri: Uri) = open(context, uri, null)

    private fun open(context: Context, uri: Uri, pkg: String?) {
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(pkg)
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
