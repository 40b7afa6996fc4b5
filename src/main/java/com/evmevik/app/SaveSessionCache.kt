/*
 * Copies the current Supabase user id and access token into the UserSession cache. Each is written
 * only when present, so a null user or session leaves that cached value untouched.
 */
package com.evmevik.app

import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.UserSession
import io.github.jan.supabase.auth.auth

internal suspend fun saveSessionCache(activity: MainActivity) {
    val currentUser = SupabaseClient.client.auth.currentUserOrNull()
    val userId = currentUser?.id
    if (userId != null) {
        UserSession.setCachedUserId(activity, userId)
    }
    val session = SupabaseClient.client.auth.currentSessionOrNull()
    val token = session?.accessToken
    if (token != null) {
        UserSession.setCachedAccessToken(activity, token)
    }
}
