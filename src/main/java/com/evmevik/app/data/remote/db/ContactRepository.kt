package com.evmevik.app.data.remote.db

import android.content.Context
import android.provider.ContactsContract
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evmevik.app.data.local.ContactEntity
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.CountryProvider
import com.evmevik.app.util.PhoneNumberUtils
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import java.security.MessageDigest

object ContactRepository {

    /** Minimum interval between background sync operations (6 hours). */
    private val MIN_SYNC_INTERVAL_MS = 6 * 60 * 60 * 1000L
    private const val PREFS = "hala_prefs"
    private const val LAST_CONTACT_SYNC_KEY = "last_contact_sync_at"
    private const val LAST_CONTACT_HASH_KEY = "last_contact_hash"
    /** Max phone numbers sent per find_contacts request. */
    private const val BATCH_SIZE = 50

    private fun sha256Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters long.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun observeContacts(context: Context): Flow<List<ContactEntity>> {
        val dao = HalaDatabase.getInstance(context).contactDao()
        return dao.observeAllContacts()
    }

    /**
     * Syncs device contacts against the Supabase backend.
     *
     * @param force When `true`, bypasses the 6-hour rate-limit, the contact-hash
     *   skip check and the unmatched-contacts check, so the sync always runs and
     *   updates the local Room database.
     */
    suspend fun syncContacts(
        context: Context,
        force: Boolean = false,
    ) = withContext(Dispatchers.IO) {
        // Rate-limit: skip if the last sync was less than 6 hours ago
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val defaultCountryCode = CountryProvider.detectDefaultRegionCode(context)
        val deviceContacts = readDeviceContacts(context)
        // Numbers that cannot be normalized are dropped. When two entries share a normalized
        // number, distinctBy keeps the first entry's name.
        val deviceContactsNormalized = deviceContacts.mapNotNull { contact ->
            val normalized = PhoneNumberUtils.toInternationalFormat(contact.rawPhone, defaultCountryCode)
            normalized?.let { it to contact.name }
        }.distinctBy { it.first }

        // Build a hash of the local contact list so we can skip syncs if nothing changed.
        val contactHash = sha256Hex(
            deviceContactsNormalized
                .sortedBy { it.first }
                .joinToString("|") { "${it.first}:${it.second}" },
        )

        val lastSync = prefs.getLong(LAST_CONTACT_SYNC_KEY, 0L)
        val lastHash = prefs.getString(LAST_CONTACT_HASH_KEY, null)
        // This is captured before the network calls, so the saved timestamp marks when the sync
        // started, not when it finished.
        val now = System.currentTimeMillis()
        val elapsed = now - lastSync
        // A missing stored hash, as on the first run, counts as changed.
        val contactListUnchanged = lastHash != null && lastHash == contactHash

        // Contacts not yet matched to a Hala user are looked up again even if nothing else changed.
        val dao = HalaDatabase.getInstance(context).contactDao()
        val countNotOnHala = dao.countContactsNotOnHala()
        // While any contact is stored as not on Hala, the skip below never applies, so every call
        // reaches the network.
        val needsRetryForMissingMatches = countNotOnHala > 0

        // When force=true the caller has explicitly requested an immediate sync,
        // so all automatic short-circuit checks are skipped.
        if (!force && elapsed < MIN_SYNC_INTERVAL_MS && contactListUnchanged && !needsRetryForMissingMatches) {
            // Preferences are left untouched here, so the skipped call does not extend the 6-hour
            // window.
            return@withContext
        }

        val phones = deviceContactsNormalized.map { it.first }
        val foundContacts = mutableListOf<com.evmevik.app.data.remote.db.UserLookupRow>()
        val failedBatches = mutableListOf<List<String>>()
        // For example, 120 phones are sent as batches of 50, 50 and 20. A failure only affects its
        // own batch.
        phones.chunked(BATCH_SIZE).forEach { batch ->
            try {
                // Shared privacy-critical API boundary: device contacts are sent to Supabase RPC.
                FirebaseCrashlytics.getInstance().log("BG_SYNC: syncContacts find_contacts rpc start")
                val batchResult = SupabaseClient.client.postgrest.rpc(
                    "find_contacts",
                    buildJsonObject {
                        putJsonArray("phone_numbers") { batch.forEach { add(it) } }
                    },
                )
                foundContacts.addAll(
                    batchResult.decodeList<UserLookupRow>(),
                )
            } catch (_: Exception) {
                // Record failed batches so their contacts keep their previous cached state
                // instead of being overwritten with isOnHala = false.
                failedBatches.add(batch)
            }
        }

        // If the backend returns several rows for one phone, the last one wins.
        val matchedByPhone = foundContacts.associateBy { it.phone }
        // Phones from failed batches are preserved with their previous cached state.
        val failedPhones: Set<String> = failedBatches.flatten().toSet()
        val entities = deviceContactsNormalized.map { (phone, name) ->
            val match = matchedByPhone[phone]
            // Only successful batches add rows, so a phone from a failed batch never has a match
            // here. A contact with no stored row falls back to not on Hala.
            if (match == null && phone in failedPhones) {
                // Preserve existing Room state for contacts whose batch failed.
                val existing = dao.getByPhone(phone)
                com.evmevik.app.data.local.ContactEntity(
                    phone = phone,
                    name = name,
                    userId = existing?.userId,
                    isOnHala = existing?.isOnHala ?: false,
                )
            } else {
                com.evmevik.app.data.local.ContactEntity(
                    phone = phone,
                    name = name,
                    userId = match?.id,
                    isOnHala = match != null,
                )
            }
        }

        dao.upsertAll(entities)
        // Phones from failed batches are still in this list, so they are kept rather than deleted.
        dao.deleteContactsNotIn(phones)

        // Update 1-to-1 chat titles to reflect contact names from the newly synced
        // device address book.
        //
        // Edge cases:
        //   • Number not in device contacts or has no name → the raw phone number is used
        //     as the title.
        //   • Contact name matches the current chat title → no extra DB write needed.
        val chatDao = HalaDatabase.getInstance(context).chatDao()
        val directChats = chatDao.getAllChatsWithKnownPhone()
        for (chat in directChats) {
            val phone = chat.directRecipientPhone ?: continue
            // This reads after the upsert, so titles use the names just written. A number with no
            // stored contact gets the number itself as its title.
            val contactName = dao.getByPhone(phone)?.name ?: phone
            if (contactName != chat.title) {
                chatDao.updateChatTitle(chat.id, contactName)
            }
        }

        // This runs even when some batches failed. The hash and timestamp are saved regardless,
        // and only remaining unmatched contacts force an earlier retry.
        prefs.edit()
            .putLong(LAST_CONTACT_SYNC_KEY, now)
            .putString(LAST_CONTACT_HASH_KEY, contactHash)
            .apply()
    }

    suspend fun getNameForPhone(
        context: Context,
        phone: String,
    ): String? {
        val dao = HalaDatabase.getInstance(context).contactDao()
        return dao.getByPhone(phone)?.name
    }

    /**
     * Resolves the phone number for a given Supabase user ID by querying the remote backend.
     *
     * This function:
     * 1. Queries `users` with an equality filter on the `id` column.
     * 2. Returns the `phone` field of the first returned row.
     * 3. Returns `null` on any network, authentication, or decode error so callers can
     *    degrade gracefully without crashing.
     */
    suspend fun getPhoneForUserId(userId: String): String? {
        return try {
            val rows =
                SupabaseClient.client
                    .from("users")
                    .select(columns = Columns.ALL) {
                        filter { eq("id", userId) }
                    }.decodeList<UserLookupRow>()
            // No matching row gives null. If several rows match, only the first is used.
            rows.firstOrNull()?.phone
        } catch (_: Exception) {
            null
        }
    }

    private fun readDeviceContacts(context: Context): List<DeviceContact> {
        val contacts = mutableListOf<DeviceContact>()
        val resolver = context.contentResolver
        val projection =
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            )
        resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            null,
        )?.use { cursor ->
            val nameIndex =
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) {
                // getColumnIndex returns -1 when the column is absent. In that case every row
                // reads as null and is skipped.
                val name = if (nameIndex >= 0) cursor.getString(nameIndex) else null
                val phone = if (numberIndex >= 0) cursor.getString(numberIndex) else null
                // Rows without a name or number are never synced, so such numbers are also removed
                // from the stored contacts.
                if (!name.isNullOrBlank() && !phone.isNullOrBlank()) {
                    contacts.add(DeviceContact(name = name, rawPhone = phone))
                }
            }
        }
        return contacts
    }
}
