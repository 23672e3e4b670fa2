// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (see FirebaseApp for why): the
// registration token is made on the device, a random UUID kept per install in its own preferences;
// auto-init (persisted) makes it at once. getToken answers with a Task of the served
// play-services-tasks.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    private val prefs = app.applicationContext.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)

    var isAutoInitEnabled: Boolean
        get() = prefs.getBoolean("auto_init", true)
        set(enabled) {
            prefs.edit().putBoolean("auto_init", enabled).apply()
            if (enabled) storedToken()
        }

    /** Done on return (the token is local): its listeners run on the main looper. */
    fun getToken(): Task<String> = Tasks.forResult(storedToken())

    @Synchronized
    private fun storedToken(): String = prefs.getString("token", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }

    companion object {
        private var instance: FirebaseMessaging? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseMessaging = FirebaseApp.getInstance().let { app ->
            instance?.takeIf { it.app === app } ?: FirebaseMessaging(app).also { instance = it }
        }
    }
}
