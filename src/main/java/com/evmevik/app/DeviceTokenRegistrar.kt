/*
 * Fetches the Firebase Cloud Messaging token and upserts it with the user id into the Supabase
 * device_tokens table. Each outcome is written as text into tokenDebug through
 * MainActivity.showTokenDebug. Any Exception along the way is caught and reported there, so run
 * does not rethrow it to its caller.
 */
package com.evmevik.app

import androidx.compose.runtime.MutableState
import com.google.firebase.messaging.FirebaseMessaging
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.UserSession
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.tasks.await

// Registers this device's FCM token for the current user. Falls back to the Supabase session
// once auth has initialized if no user id is cached.
class DeviceTokenRegistrar(
    private val activity: MainActivity,
    private val tokenDebug: MutableState<String>
) {
    suspend fun run() {
        try {
            val token = FirebaseMessaging.getInstance().token.await()

            var userId = UserSession.getCachedUserId(activity)
            if (userId == null) {
                // Waiting here lets the auth client load any stored session first, so
                // currentUserOrNull does not return null just because loading is unfinished.
                SupabaseClient.client.auth.awaitInitialization()
                userId = SupabaseClient.client.auth.currentUserOrNull()?.id
            }
            MainActivity.showTokenDebug(tokenDebug, "Got token, userId=$userId")
            if (userId == null) {
                // Only the first 20 characters of the token go into the debug text.
                MainActivity.showTokenDebug(tokenDebug, "FAILED: userId was null, token=${token.take(20)}...")
                return
            }
            SupabaseClient.client.from("device_tokens").upsert(
                mapOf("user_id" to userId, "token" to token)
            ) {
                // A row whose user_id already exists is updated with the new token instead of a
                // second row being inserted.
                onConflict = "user_id"
            }
            MainActivity.showTokenDebug(tokenDebug, "SUCCESS: registered token for userId=$userId")
        } catch (e: Exception) {
            MainActivity.showTokenDebug(tokenDebug, "FAILED: ${e::class.simpleName}: ${e.message}")
        }
    }
}
