package com.evmevik.app

import android.content.Intent

import androidx.core.content.ContextCompat

import com.evmevik.app.data.remote.db.MessageRepository

suspend fun startupSyncAndService(activity: MainActivity) {
    // Application context, so these calls hold no reference to the activity.
    GlobalMessageSync.start(activity.applicationContext)
    MessageRepository.syncAllChats(activity.applicationContext, "app_startup")
    
    // Start the foreground service
    try {
        val serviceIntent = Intent(activity, HalaForegroundService::class.java)
        // Starting from the background can throw IllegalStateException.
        ContextCompat.startForegroundService(activity, serviceIntent)
    } catch (e: IllegalStateException) {
        // Ignored: the service can't be started in the current state
    }
}
