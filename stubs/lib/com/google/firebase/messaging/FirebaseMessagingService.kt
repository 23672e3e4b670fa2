// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (see FirebaseApp for why): the
// host delivers to the app's service (the one for com.google.firebase.MESSAGING_EVENT) an intent
// with that action and the message in its extras, or the NEW_TOKEN action with a "token" extra;
// each is handled in order on one background thread, as FCM does.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors

abstract class FirebaseMessagingService : Service() {
    private val worker = Executors.newSingleThreadExecutor()

    abstract fun onMessageReceived(message: RemoteMessage)

    abstract fun onNewToken(token: String)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        worker.execute {
            try {
                when (intent?.action) {
                    ACTION_NEW_TOKEN -> intent.getStringExtra("token")?.let { onNewToken(it) }
                    ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: android.os.Bundle()))
                }
            } finally {
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
