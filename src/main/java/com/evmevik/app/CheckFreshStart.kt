/*
 * Once per user after verification succeeds, records whether the app started with no local chats.
 * The user id comes from the session cache, or from the Supabase auth client if nothing is cached.
 * Any stored initial-sync decision ends the check early. Writing "CHECKED" at the end makes every
 * later call return early.
 */
package com.evmevik.app

import android.os.Build
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.ui.auth.VerificationState
import com.evmevik.app.ui.auth.VerificationViewModel
import com.evmevik.app.util.UserSession
import io.github.jan.supabase.auth.auth
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone

suspend fun checkFreshStart(
    model: VerificationViewModel,
    activity: MainActivity
) {
    if (model.state !is VerificationState.Success) {
        return
    }
    var userId = UserSession.getCachedUserId(activity)
    if (userId == null) {
        // Waits for auth initialization so that currentUserOrNull is not read before it completes.
        SupabaseClient.client.auth.awaitInitialization()
        userId = SupabaseClient.client.auth.currentUserOrNull()?.id
    }
    if (userId == null) {
        return
    }
    if (UserSession.getInitialSyncDecision(activity.applicationContext, userId) != null) {
        return
    }
    val localChatCount = HalaDatabase.getInstance(activity.applicationContext).chatDao().getChatCount()
    // No local chats: remember when this fresh start happened
    if (localChatCount == 0) {
        // Both branches produce an ISO-8601 UTC timestamp. java.time.Instant needs API 26, so
        // older devices format it by hand.
        val nowIso = if (Build.VERSION.SDK_INT >= 26) {
            Instant.now().toString()
        } else {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
        }
        UserSession.setFreshStartTimestamp(activity.applicationContext, userId, nowIso)
    }
    UserSession.setInitialSyncDecision(activity.applicationContext, userId, "CHECKED")
}
