/*
 * Robolectric test for contact sync. A ContentProvider registered under the contacts authority
 * serves three phone rows, the SIM country is set, and ContactRepository.syncContacts runs against
 * users registered through StandIn. The test then checks the stored contacts, plus the chat title
 * and forward list derived from them. It also checks that a sync with no server answering keeps
 * the stored matches. StandIn is started once for the class, and its database is cleared after
 * each test.
 */
package com.evmevik.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.data.local.ChatEntity
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.data.remote.db.ContactRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The phone book synced against the users registered on the stand-in server.
@RunWith(RobolectricTestRunner::class)
class ContactSyncTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    /** The device's contacts: name and number as the user typed them. */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns the same three rows whatever the uri, projection or selection; the
         * third row has a null number.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                addRow(arrayOf("Alice", "0151 23456789"))
                addRow(arrayOf("Carol", "+49 160 5550101"))
                // A row without a number is expected to be dropped, which is why only two names
                // are asserted below.
                addRow(arrayOf("Nameless", null))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()

    @After fun clear() = StandIn.clearDatabase(app)

    @Test
    fun deviceContactsAreMatchedToRegisteredUsers() = runBlocking {
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        // The SIM country lets a number written without a country code be read as a number of that
        // country. The first contact's local form must turn into the registered user's
        // international number for the match to succeed.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        StandIn.signInApp("+4915100000099")
        val alice = StandIn.otherUser("+4915123456789")
        val chats = HalaDatabase.getInstance(app).chatDao()
        // A direct chat with the matched user is stored before the sync, so the later title check
        // shows that the sync rewrote its title.
        chats.upsertChat(ChatEntity("chat-alice", "+4915123456789", "hi", null,
            directRecipientUserId = alice.userId, directRecipientPhone = "+4915123456789", lastMessageSenderId = null))

        ContactRepository.syncContacts(app, force = true)

        val contacts = HalaDatabase.getInstance(app).contactDao().observeAllContacts().first().associateBy { it.name }
        assertEquals(setOf("Alice", "Carol"), contacts.keys)
        assertEquals(alice.userId, contacts.getValue("Alice").userId)
        assertEquals(listOf(true, false), listOf(contacts.getValue("Alice").isOnHala, contacts.getValue("Carol").isOnHala))
        // The unmatched contact's number is stored normalized, with spaces removed.
        assertEquals("+491605550101", contacts.getValue("Carol").phone)
        // The chat with Alice takes her name; the forward picker offers her.
        assertEquals("Alice", chats.getChatById("chat-alice")!!.title)
        // Only contacts found on the app appear here, so the unmatched one is absent.
        assertEquals(listOf(ChatRepository.ForwardableUser(alice.userId, "Alice", "+4915123456789")),
            ChatRepository.observeAllOnHalaContacts(app).first())

        // A sync the server does not answer keeps what the last one learnt.
        StandIn.stop()
        // StandIn is stopped so the second forced sync gets no answer. The finally restarts it so
        // that the class-level stop and later tests still find it running.
        try {
            ContactRepository.syncContacts(app, force = true)
            assertEquals(true, HalaDatabase.getInstance(app).contactDao().getByPhone("+4915123456789")!!.isOnHala)
        } finally {
            StandIn.start()
        }
    }
}
