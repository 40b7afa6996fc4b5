package com.evmevik.app.data.remote.db

import android.content.Context
import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object UserRepository {

    private const val PROFILE_CACHE_PREFS = "public_profile_cache"

    /** Read the locally cached copy of another user's public profile, or null if not yet cached. */
    fun getCachedPublicProfile(context: Context, userId: String): PublicProfileRow? {
        return try {
            val prefs = context.getSharedPreferences(PROFILE_CACHE_PREFS, Context.MODE_PRIVATE)
            // Entries are keyed by user id; an entry that no longer decodes returns null, the same
            // as a missing one.
            val json = prefs.getString(userId, null) ?: return null
            Json.decodeFromString(PublicProfileRow.serializer(), json)
        } catch (e: Exception) {
            null
        }
    }

    /** Fetch another user's public profile and save it to the local cache. */
    suspend fun refreshPublicProfile(context: Context, userId: String): PublicProfileRow? {
        // A failed fetch returns null and leaves any earlier cached copy untouched.
        val row = getPublicProfile(userId) ?: return null
        try {
            val prefs = context.getSharedPreferences(PROFILE_CACHE_PREFS, Context.MODE_PRIVATE)
            // apply() writes to disk in the background, but later reads through these prefs
            // already see the new value.
            prefs.edit().putString(userId, Json.encodeToString(PublicProfileRow.serializer(), row)).apply()
        } catch (e: Exception) {
            // Cache write failure is not fatal
        }
        return row
    }

    /** Fetch another user's public profile via the `get_public_profile` database function. */
    suspend fun getPublicProfile(userId: String): PublicProfileRow? {
        return try {
            val result = SupabaseClient.client.postgrest.rpc(
                "get_public_profile",
                buildJsonObject { put("target_id", userId) }
            )
            // The function returns rows; an empty result gives null, the same as a failed call.
            result.decodeList<PublicProfileRow>().firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    /** Fetch the caller's own row from public.users (all fields). Returns null on failure. */
    suspend fun getMyProfile(userId: String): UserProfileRow? {
        return try {
            SupabaseClient.client.from("users")
                .select(Columns.ALL) {
                    filter { eq("id", userId) }
                }
                .decodeList<UserProfileRow>()
                .firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    /** Update the caller's name, about and social-media profile fields. Returns true on success. */
    suspend fun saveMyProfile(userId: String, profile: UserProfileRow): Boolean {
        return try {
            // Only the fields listed below are sent, so id and phone are never changed by this
            // update.
            SupabaseClient.client.from("users")
                .update(
                    UserProfileUpdate(
                        name = profile.name,
                        about = profile.about,
                        website = profile.website,
                        business_email = profile.business_email,
                        business_directory_link = profile.business_directory_link,
                        instagram_url = profile.instagram_url,
                        tiktok_url = profile.tiktok_url,
                        youtube_url = profile.youtube_url,
                        facebook_url = profile.facebook_url
                    )
                ) {
                    filter { eq("id", userId) }
                }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Registers the phone in the `users`+`user_settings` tables if it isn't already present.
     * Returns true right away when the phone already exists.
     */
    suspend fun ensureUserExists(authUserId: String, phone: String): Boolean {
        // 1. Check if already registered via the `check_phone_registered` database function.
        val existing: String? = try {
            SupabaseClient.client.postgrest.rpc(
                "check_phone_registered",
                buildJsonObject { put("phone_to_check", phone) }
            ).decodeAs<String>()
        } catch (_: Exception) {
            null
        }

        // Any non-null result from the check counts as already registered, whatever its content.
        if (existing != null) return true

        // 2. Register the user. If the insert fails we report failure and do NOT touch
        //    user_settings.
        try {
            SupabaseClient.client.from("users").insert(
                listOf(UserRow(id = authUserId, phone = phone))
            )
        } catch (_: Exception) {
            return false
        }

        // 3. Create default settings — only reached once the user row was inserted.
        try {
            // Settings are keyed by the same auth user id as the users row just inserted.
            SupabaseClient.client.from("user_settings").insert(
                listOf(UserSettingsRow(authUserId))
            )
        } catch (_: Exception) {
            return false
        }

        return true
    }
}
