// Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseApp for why): a message as
// delivered in the service intent's extras; "from" is the sender, and the other string extras,
// less FCM's own google.* and gcm.* keys, are its data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    val from: String?
        get() = bundle.getString("from")

    val data: Map<String, String>
        get() = bundle.keySet().filter { it != "from" && !it.startsWith("google.") && !it.startsWith("gcm.") }
            .mapNotNull { key -> (bundle.get(key) as? String)?.let { key to it } }.toMap()

    override fun toString() = "RemoteMessage(from=$from, data=$data)"
}
