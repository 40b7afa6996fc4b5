/*
 * Asks MessageRepository to sync chats using the application context, passing
 * app_foreground_resume as the reason string.
 */
package com.evmevik.app

import com.evmevik.app.data.remote.db.MessageRepository

class AppResumeSync(
    private val activity: MainActivity
) {
    suspend fun run() {
        MessageRepository.syncAllChats(activity.applicationContext, "app_foreground_resume")
    }
}
