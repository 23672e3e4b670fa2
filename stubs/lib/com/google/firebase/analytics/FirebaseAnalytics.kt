// Stand-in for Firebase Analytics (firebase-analytics is not served by any registry): keeps the
// collection switch the app sets, persisted like the real one.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("com.google.firebase.analytics", Context.MODE_PRIVATE)

    val isAnalyticsCollectionEnabled: Boolean
        get() = prefs.getBoolean("collection_enabled", true)

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("collection_enabled", enabled).apply()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics(context.applicationContext)
    }
}
