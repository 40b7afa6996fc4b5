package com.evmevik.app.util

import android.content.Context
import com.evmevik.app.data.remote.db.PublicProfileRow
import com.evmevik.app.data.remote.db.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * App-wide cache of public profiles and of the set of verified user ids, so the verified
 * tick can be rendered from cache on the first frame.
 *
 * Write rule: a fetched verified row adds its id to the verified set, a fetched
 * non-verified row removes it. A failed fetch changes nothing, so a verified user's tick
 * is not lost on a transient error.
 *
 * Storage: one key per user (`<id> -> PublicProfileRow JSON`, `ts_<id> -> epoch ms`).
 */
object ProfileCache {

    private const val PREFS = "public_profile_cache"

    /** Age after which a cached profile is fetched again. */
    private const val STALE_AFTER_MS = 60L * 60L * 1000L // 1 hour

    /** Set of verified user ids. */
    private val _verifiedIds = MutableStateFlow<Set<String>>(emptySet())
    val verifiedIds: StateFlow<Set<String>> = _verifiedIds

    /** Warms the in-memory set from disk so first-frame ticks can render synchronously. */
    fun loadFromDisk(context: Context) {
        try {
            val ids = buildSet {
                // Every stored key is read here, so the pass gets slower as the number of cached
                // users grows.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.forEach { (key, value) ->
                    if (!key.startsWith("ts_") && value is String) {
                        val row = try {
                            Json.decodeFromString(PublicProfileRow.serializer(), value)
                        } catch (_: Exception) {
                            null
                        }
                        // Keys other than the `ts_` ones are user ids. A row that fails to decode
                        // is skipped rather than failing the whole load.
                        if (row?.is_verified == true) add(key)
                    }
                }
            }
            // Merged rather than replaced, so ids already set by a refresh that finished before
            // this load are kept.
            _verifiedIds.value = _verifiedIds.value + ids
        } catch (_: Exception) { }
    }

    /** Blocking disk read of the cached profile, or null if absent or unreadable. */
    fun get(context: Context, userId: String): PublicProfileRow? {
        return try {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(userId, null) ?: return null
            Json.decodeFromString(PublicProfileRow.serializer(), raw)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Refresh ONE user from the repository, persist it, and update the verified set. Returns
     * the fresh row, or null when none was returned (nothing is cached in that case).
     */
    suspend fun refresh(context: Context, userId: String): PublicProfileRow? {
        // A null result returns before any write, so both the disk entry and the verified set stay
        // as they were.
        val row = UserRepository.getPublicProfile(userId) ?: return null
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(userId, Json.encodeToString(PublicProfileRow.serializer(), row))
                .putLong("ts_$userId", System.currentTimeMillis())
                .apply()
        } catch (_: Exception) { }
        // Add when verified, remove when not.
        _verifiedIds.value = if (row.is_verified) _verifiedIds.value + userId
        else _verifiedIds.value - userId
        return row
    }

    /** Refresh only if never cached or older than [STALE_AFTER_MS]. */
    suspend fun refreshIfStale(context: Context, userId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val fetchedAt = prefs.getLong("ts_$userId", 0L)
        // A timestamp without a stored row counts as stale. For example, a row fetched 59 minutes
        // ago is fresh, and one fetched 61 minutes ago is fetched again.
        val fresh = prefs.contains(userId) &&
                (System.currentTimeMillis() - fetchedAt) < STALE_AFTER_MS
        if (fresh) return
        refresh(context, userId)
    }
}
