package com.evmevik.app.ui.auth

import android.content.Context
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.UserSession
import io.github.jan.supabase.auth.auth

internal suspend fun VerificationViewModel.forceReVerification(context: Context) {
    // Sign out of the Supabase SDK session first
    try {
        // Sign-out errors are ignored so the local cache is still cleared and the state reset.
        SupabaseClient.client.auth.signOut()
    } catch (_: Exception) {}
    // Clear the locally cached session
    UserSession.clearCachedSession(context)
    resetToIdle()
}
