/*
 * Runs a foreground service that shows a minimum-priority ongoing notification and then starts
 * GlobalMessageSync with the application context. onCreate tries to move the service to the
 * foreground first and records success in startedOk. onStartCommand reads that flag to decide
 * whether to stay sticky or stop itself. If moving to the foreground throws IllegalStateException,
 * the service stops and the sync is never started.
 */
package com.evmevik.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class HalaForegroundService : Service() {

    /**
     * Set only when startForeground succeeds, and onStartCommand runs after onCreate, so a failed
     * start there stops the service again instead of staying alive.
     */
    private var startedOk = false

    override fun onCreate() {
        super.onCreate()
        logReal("onCreate() called, pid=${android.os.Process.myPid()}")
        try {
            startForeground(NOTIFICATION_ID, buildNotification())
            startedOk = true
            logReal("startForeground() completed")
        } catch (e: IllegalStateException) {
            // Cannot move from the background to the foreground: stop the service quietly
            logReal("startForeground() NOT ALLOWED (app in background) - stopping quietly: ${e::class.simpleName}")
            stopSelf()
            // Returning here keeps GlobalMessageSync from being started by a service that is
            // already stopping.
            return
        }
        GlobalMessageSync.start(applicationContext)
    }

    override fun onDestroy() {
        logReal("onDestroy() called - service is being destroyed")
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: android.content.Intent?) {
        logReal("onTaskRemoved() called - app was swiped away from recents")
        super.onTaskRemoved(rootIntent)
    }

    override fun onStartCommand(intent: android.content.Intent?, flags: Int, startId: Int): Int {
        logReal("onStartCommand() called, startId=${startId}")
        // START_STICKY asks the system to recreate the service after it is killed, while
        // START_NOT_STICKY prevents that.
        return if (startedOk) START_STICKY else {
            stopSelf()
            START_NOT_STICKY
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once, and later calls reuse the existing channel.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Hala background service",
                    NotificationManager.IMPORTANCE_MIN
                )
                channel.description = "Keeps Hala connected so you don't miss messages"
                channel.setShowBadge(false)
                manager.createNotificationChannel(channel)
            }
        }

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and tapping the
        // notification opens the app's launch activity.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Hala is running")
            .setContentText("Staying connected so you don't miss messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(openIntent)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "hala_background_service"
        /**
         * Must be nonzero, since startForeground rejects an id of 0.
         */
        private const val NOTIFICATION_ID = 1001
    }

    // Logging is disabled: intentionally a no-op
    private fun logReal(msg: String) {}
}
