/*
 * Keeps session values in one private SharedPreferences file. A device-wide user id and access
 * token sit under fixed keys, and per-user values sit under keys suffixed with the user id. Every
 * write uses apply(), so the next read sees it at once while the disk write happens later.
 */
package com.evmevik.app.util

import android.content.Context

/**
 * The signed-in user's id and access token cached on the device, and the per-user initial-sync
 * decision and fresh-start time.
 */
object UserSession {
    /**
     * LiveMessagesTest opens this same file name directly to set onboarding flags.
     */
    private const val PREFS_NAME = "hala_prefs"
    private const val KEY_USER_ID = "cached_user_id"
    private const val KEY_ACCESS_TOKEN = "cached_access_token"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getCachedUserId(context: Context): String? = prefs(context).getString(KEY_USER_ID, null)

    fun setCachedUserId(context: Context, userId: String) {
        prefs(context).edit().putString(KEY_USER_ID, userId).apply()
    }

    fun getCachedAccessToken(context: Context): String? = prefs(context).getString(KEY_ACCESS_TOKEN, null)

    fun setCachedAccessToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_ACCESS_TOKEN, token).apply()
    }

    /**
     * Removes only the id and the token; the per-user sync decision and fresh-start time remain,
     * keyed by user id.
     */
    fun clearCachedSession(context: Context) {
        prefs(context).edit().remove(KEY_USER_ID).remove(KEY_ACCESS_TOKEN).apply()
    }

    fun getInitialSyncDecision(context: Context, userId: String): String? =
        prefs(context).getString("initial_sync_decision_$userId", null)

    fun setInitialSyncDecision(context: Context, userId: String, decision: String) {
        prefs(context).edit().putString("initial_sync_decision_$userId", decision).apply()
    }

    fun setFreshStartTimestamp(context: Context, userId: String, timestamp: String) {
        prefs(context).edit().putString("fresh_start_timestamp_$userId", timestamp).apply()
    }
}
