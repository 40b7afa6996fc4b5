/*
 * Stores one-way "limit" relations between users as rows of limiter_id and limited_id in the
 * Supabase table limited_users. Writers insert or delete a single row, and the checks query one
 * direction or the other. Every call catches exceptions and returns false, an empty list or an
 * empty set, so callers cannot tell a failed request from "no relation". Listing limited users
 * also reads the users table and device contacts to attach a phone and display name.
 */
package com.evmevik.app.data.remote.db

import android.content.Context
import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.Serializable

object LimitRepository {

    @Serializable
    data class LimitedContact(val userId: String, val name: String, val phone: String)

    /**
     * Adds [otherUserId] to my limited list.
     */
    suspend fun limitUser(myUserId: String, otherUserId: String): Boolean {
        return try {
            // A failed insert is reported as false instead of throwing.
            SupabaseClient.client.from("limited_users").insert(
                LimitedUserRow(limiter_id = myUserId, limited_id = otherUserId)
            )
            true
        } catch (e: Exception) { false }
    }

    /** Removes [otherUserId] from my limited list (unlimit). */
    suspend fun unlimitUser(myUserId: String, otherUserId: String): Boolean {
        return try {
            // Both filters together delete only this one direction, so a row where the other user
            // limited me is left untouched.
            SupabaseClient.client.from("limited_users").delete {
                filter {
                    eq("limiter_id", myUserId)
                    eq("limited_id", otherUserId)
                }
            }
            true
        } catch (e: Exception) { false }
    }

    /** True if [myUserId] has limited [otherUserId]. */
    suspend fun isLimitedByMe(myUserId: String, otherUserId: String): Boolean {
        return try {
            val rows = SupabaseClient.client.from("limited_users")
                .select {
                    filter {
                        eq("limiter_id", myUserId)
                        eq("limited_id", otherUserId)
                    }
                }
                .decodeList<LimitedUserRow>()
            // Any matching row counts as limited; the row contents are not inspected.
            rows.isNotEmpty()
        } catch (e: Exception) { false }
    }

    /** All users I have limited, with display names from contacts. */
    suspend fun getLimitedUsers(context: Context, myUserId: String): List<LimitedContact> {
        return try {
            val rows = SupabaseClient.client.from("limited_users")
                .select { filter { eq("limiter_id", myUserId) } }
                .decodeList<LimitedUserRow>()
            // Each limited row triggers its own query to the users table, so the number of
            // requests grows with the list.
            rows.mapNotNull { row ->
                val phone = try {
                    SupabaseClient.client.from("users")
                        .select { filter { eq("id", row.limited_id) } }
                        .decodeList<UserPhoneRow>()
                        .firstOrNull()?.phone
                } catch (_: Exception) { null }
                // Rows whose user has no phone, or whose lookup failed, are dropped.
                phone?.let {
                    // Without a matching contact name, the phone number doubles as the display
                    // name.
                    val name = ContactRepository.getNameForPhone(context, it)
                    LimitedContact(row.limited_id, name ?: it, it)
                }
            }
        } catch (e: Exception) { emptyList() }
    }

    /** True if [otherUserId] has limited [myUserId] — i.e. other person limited me. */
    suspend fun amILimitedBy(myUserId: String, otherUserId: String): Boolean {
        return try {
            val rows = SupabaseClient.client.from("limited_users")
                .select {
                    filter {
                        // The filter columns are the reverse of isLimitedByMe, so this checks
                        // whether the other person limited me.
                        eq("limiter_id", otherUserId)
                        eq("limited_id", myUserId)
                    }
                }
                .decodeList<LimitedUserRow>()
            rows.isNotEmpty()
        } catch (e: Exception) { false }
    }

    /**
     * Batch version: returns the set of user IDs from [candidateUserIds] that have
     * limited [myUserId]. One query instead of one per candidate.
     */
    suspend fun amILimitedByBatch(myUserId: String, candidateUserIds: List<String>): Set<String> {
        // An empty candidate list returns at once without sending a query.
        if (candidateUserIds.isEmpty()) return emptySet()
        return try {
            SupabaseClient.client.from("limited_users")
                .select {
                    filter {
                        isIn("limiter_id", candidateUserIds)
                        eq("limited_id", myUserId)
                    }
                }
                .decodeList<LimitedUserRow>()
                .map { it.limiter_id }
                .toSet()
        } catch (e: Exception) { emptySet() }
    }
}
