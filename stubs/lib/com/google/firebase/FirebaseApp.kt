// Stand-in for Firebase's FirebaseApp. The served firebase-messaging 24.0.1 loads under Robolectric
// but cannot give a token on a host without Google Play services (MISSING_INSTANCEID_SERVICE), and
// its Installations part calls Google's servers; Analytics and Crashlytics are not served. So all
// the Firebase parts the app calls are local stand-ins; this one keeps the default app's context.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var default: FirebaseApp? = null

        /** Once per application: a new application (a new process, or a new test) gets a new default app. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp =
            default?.takeIf { it.applicationContext === context.applicationContext }
                ?: FirebaseApp(context.applicationContext).also { default = it }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            checkNotNull(default) { "Default FirebaseApp is not initialized; call FirebaseApp.initializeApp(Context) first" }
    }
}
