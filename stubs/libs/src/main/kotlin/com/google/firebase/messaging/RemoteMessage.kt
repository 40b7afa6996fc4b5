// Stand-in for Firebase Cloud Messaging's RemoteMessage, the push a host service delivers (Firebase's
// push delivery cannot be had here): made, as Firebase's is, from the extras the push arrives with.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    /** The push's data payload: its extras but Firebase's own ("google." ones). */
    val data: Map<String, String>
        get() = bundle.keySet().filterNot { it.startsWith("google.") }.associateWith { bundle.getString(it).orEmpty() }

    /** When the sender's server sent the push, in milliseconds since the epoch; 0 when not known. */
    val sentTime: Long
        get() = bundle.getLong("google.sent_time")
}
