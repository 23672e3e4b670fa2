// Stand-in for Firebase Crashlytics (firebase-crashlytics is not served by any registry): while
// collection is on, an uncaught exception is logged as a crash report before the previous handler
// runs; nothing is sent anywhere.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    var isCrashlyticsCollectionEnabled = false
        set(enabled) {
            field = enabled
            if (enabled && !installed) {
                installed = true
                val previous = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                    if (isCrashlyticsCollectionEnabled) Log.e("FirebaseCrashlytics", "crash in ${thread.name}", e)
                    previous?.uncaughtException(thread, e)
                }
            }
        }
    private var installed = false

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
