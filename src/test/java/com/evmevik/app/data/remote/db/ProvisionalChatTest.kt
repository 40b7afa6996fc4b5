/*
 * Covers ChatRepository's provisional chats. Such a chat is created locally for a person and
 * reused when that person is opened again. It is later resolved either by merging into a server
 * chat with the same person or by becoming a normal chat under its own id. The local tables are
 * cleared after each test, so chats from one test can't be found by the next.
 */
package com.evmevik.app.data.remote.db

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.data.local.ChatEntity
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MessageEntity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A chat opened with someone before its first message reaches the server, settled when it is sent.
@RunWith(RobolectricTestRunner::class)
class ProvisionalChatTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = HalaDatabase.getInstance(app)

    /**
     * Dispatchers.IO because Room refuses clearAllTables on the main thread, which a Robolectric
     * test runs on.
     */
    @After fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    @Test
    fun provisionalChatMergesIntoTheServerChatWithThatPerson() = runBlocking {
        val provisional = ChatRepository.createProvisionalChatLocally(app, "alice", "Alice")
        // Opening the same person again gives the same chat.
        assertEquals(provisional, ChatRepository.createProvisionalChatLocally(app, "alice", "Alice"))
        // Newer than the server chat's last message, so it should become the merged chat's
        // preview.
        db.messageDao().upsertMessage(MessageEntity("m2", provisional, "me", "see you", "text", "sent", "2024-05-02T10:00:00.000Z", null))
        // Meanwhile Alice's own chat with this user arrived from the server.
        db.chatDao().upsertChat(ChatEntity("server-chat", "Alice", "hi", "2024-05-01T10:00:00.000Z",
            directRecipientUserId = "alice", directRecipientPhone = null, lastMessageSenderId = "alice"))

        // UNDISPATCHED starts collecting at once, before resolve runs, so the reconcile event
        // can't be emitted before anyone listens.
        val event = async(start = CoroutineStart.UNDISPATCHED) { ChatRepository.chatReconciledEvents.first() }
        // A server chat with alice exists, so resolving returns that chat's id.
        assertEquals("server-chat", ChatRepository.resolveProvisionalChatIfNeeded(app, provisional))
        // The event pairs the old provisional id with the id it merged into.
        assertEquals(provisional to "server-chat", event.await())
        assertNull(db.chatDao().getChatById(provisional))
        // The message moved to the server chat, and its text replaced the older preview there.
        assertEquals("server-chat", db.messageDao().getMessageById("m2")!!.chatId)
        assertEquals("see you", db.chatDao().getChatById("server-chat")!!.lastMessagePreview)

        // With no server chat yet, the provisional chat becomes it under its own id.
        val withBob = ChatRepository.createProvisionalChatLocally(app, "bob", "Bob")
        // There is no server chat with bob, so the id stays the same and only the provisional flag
        // is cleared.
        assertEquals(withBob, ChatRepository.resolveProvisionalChatIfNeeded(app, withBob))
        assertFalse(db.chatDao().getChatById(withBob)!!.isProvisional)
    }
}
