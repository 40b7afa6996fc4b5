package com.evmevik.app.data.remote.db

import android.content.Context
import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.Serializable

/**
 * Simple repository for blocked-user operations.
 *
 * Uses the blocked_users Supabase table (columns: blocker_id, blocked_id).
 * No complex sync — just simple queries.
 *
 * No offline caching.
 */
object BlockRepository {

    /**
     * Block [otherUserId] from [myUserId]. Returns true on success.
     */
    suspend fun blockUser(myUserId: String, otherUserId: String): Boolean {
        return try {
            SupabaseClient.client.from("blocked_users").insert(
                listOf(BlockedUserRow(myUserId, otherUserId))
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Unblock [otherUserId] for [myUserId]. Returns true on success.
     */
    suspend fun unblockUser(myUserId: String, otherUserId: String): Boolean {
        return try {
            SupabaseClient.client.from("blocked_users").delete {
                filter {
                    eq("blocker_id", myUserId)
                    eq("blocked_id", otherUserId)
                }
            }
            // True even when no row matched, since the delete does not report how many rows it
            // removed.
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Check if [myUserId] has blocked [otherUserId].
     */
    suspend fun isBlockedByMe(myUserId: String, otherUserId: String): Boolean {
        return try {
            val rows = SupabaseClient.client
                .from("blocked_users")
                .select(Columns.ALL) {
                    filter {
                        eq("blocker_id", myUserId)
                        eq("blocked_id", otherUserId)
                    }
                }.decodeList<BlockedUserRow>()
            // A query failure also yields false, so callers cannot tell "not blocked" from "check
            // failed".
            rows.isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Return all users that [myUserId] has blocked, along with
     * their contact-resolved names and phone numbers.
     * Users whose phone number cannot be looked up are skipped.
     */
    suspend fun getBlockedUsers(
        context: Context,
        myUserId: String
    ): List<BlockedContact> {
        val rows = try {
            SupabaseClient.client
                .from("blocked_users")
                .select(Columns.ALL) {
                    filter {
                        eq("blocker_id", myUserId)
                    }
                }.decodeList<BlockedUserRow>()
        } catch (_: Exception) {
            // A failed fetch of block rows returns an empty list from the whole function, not just
            // this expression.
            return emptyList()
        }

        return try {
            // Each blocked row costs one users query, run one after another, so N blocked users
            // means N extra round trips.
            rows.mapNotNull { row ->
                val user = try {
                    SupabaseClient.client
                        .from("users")
                        .select(Columns.ALL) {
                            filter {
                                eq("id", row.blocked_id)
                            }
                        }
                        .decodeList<UserPhoneRow>()
                        .firstOrNull()
                } catch (_: Exception) {
                    null
                }

                // Rows whose user lookup failed or has no phone are dropped rather than failing
                // the whole list.
                val phone = user?.phone ?: return@mapNotNull null
                val contactName = ContactRepository.getNameForPhone(context, phone)
                // The display name falls back to the raw phone when no contact matches.
                BlockedContact(
                    userId = row.blocked_id,
                    name = contactName ?: phone,
                    phone = phone
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Check if the current user has been blocked by [otherUserId].
     */
    suspend fun amIBlockedBy(myUserId: String, otherUserId: String): Boolean {
        return try {
            val rows = SupabaseClient.client
                .from("blocked_users")
                .select(Columns.ALL) {
                    filter {
                        // Same table as isBlockedByMe with the roles swapped: the other user is
                        // the blocker.
                        eq("blocker_id", otherUserId)
                        eq("blocked_id", myUserId)
                    }
                }.decodeList<BlockedUserRow>()
            rows.isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Check if a chat is blocked for the current user.
     * Returns true if I blocked the other person OR if the other person blocked me.
     * Bidirectional — messaging is blocked if either side initiates the block.
     */
    suspend fun isBlockedInChat(chatId: String, myUserId: String): Boolean {
        return try {
            // No other participant, or any failure in either lookup, reports the chat as not
            // blocked.
            val otherId = ChatRepository.getOtherParticipantId(chatId, myUserId) ?: return false
            coroutineScope {
                val iBlockedThem = async { isBlockedByMe(myUserId, otherId) }
                val theyBlockedMe = async { amIBlockedBy(myUserId, otherId) }
                // Both checks run in parallel; a true from the first skips awaiting the second,
                // but coroutineScope still waits for it to finish before returning.
                iBlockedThem.await() || theyBlockedMe.await()
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A resolved blocked-user entry with contact name.
     */
    @Serializable
    data class BlockedContact(
        val userId: String,
        val name: String,
        val phone: String
    )
}
