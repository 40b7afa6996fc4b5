// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. Firebase's push delivery is a
// host service that cannot be had here: this is only the base the app's messaging service extends,
// with the two callbacks it overrides. Nothing delivers a push by itself; a run or test calls them
// on the service, as the system would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    /** A push for this installation arrived. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** This installation was given a new registration token. */
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
