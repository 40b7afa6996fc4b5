/*
 * Drives the chat list composable under Robolectric against the Room database and a server reached
 * through StandIn, then checks both what the screen shows and what was stored. Each test seeds
 * chats or messages, sets the content through show and polls with await, because the list fills
 * from the database asynchronously. StandIn is started once for the class and the database is
 * cleared after every test, so no test may rely on another's rows. The onChatClick callback
 * records its arguments in opened, which tells opening a chat apart from selecting it.
 */
package com.evmevik.app.ui.chatlist

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.HalaApplication
import com.evmevik.app.StandIn
import com.evmevik.app.data.local.ChatEntity
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.ui.theme.HalaTheme
import com.evmevik.stub.Session
import io.github.jan.supabase.postgrest.from
import io.ktor.http.HttpMethod
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The "Chats" tab on the chats stored in Room.
@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    /**
     * Runs once around the whole class, so every test shares what StandIn.start sets up.
     */
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()
    /**
     * A getter, so each access calls getInstance again instead of holding one reference.
     */
    private val db get() = HalaDatabase.getInstance(app)
    /**
     * Null until a row is opened; the selection test asserts it stays null.
     */
    private var opened: Pair<String, String>? = null

    @After fun clear() = StandIn.clearDatabase(app)

    /**
     * Each title becomes chat id chat-<title> with its own preview text. The day digit is 9 minus
     * the index, so Bob, Carol, Alice get days 9, 8 and 7 and should be listed in that order.
     */
    private fun chats(vararg titles: String) = runBlocking {
        // The first title gets the newest last message.
        db.chatDao().upsertAll(titles.mapIndexed { i, title ->
            ChatEntity("chat-$title", title, "preview of $title", "2024-01-0${9 - i}T10:00:00.000Z",
                directRecipientUserId = null, directRecipientPhone = null, lastMessageSenderId = null)
        })
    }

    private fun show() = rule.setContent { HalaTheme { ChatListScreen(onChatClick = { id, title -> opened = id to title }) } }

    /**
     * Fetching all matches gives false on no match and true on several, where onNodeWithText would
     * throw.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls the check for up to ten seconds; waitUntil fails the test on timeout.
     */
    private fun await(check: () -> Boolean) = rule.waitUntil(10_000, check)

    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }

    /** [from]'s message of [type] in [chatId] on the server; its id. */
    private fun post(from: Session, chatId: String, type: String = "text"): String = UUID.randomUUID().toString().also {
        // Inserts the row through StandIn.rest as that session, under a fresh random UUID that the
        // caller gets back for linking images or checking ids.
        StandIn.rest(from, HttpMethod.Post, "messages",
            """{"id":"$it","chat_id":"$chatId","sender_id":"${from.userId}","message_type":"$type","text":"hi"}""")
    }

    /** The app's sync at start, as after the app was closed or reinstalled. */
    private fun startupSync() = runBlocking { MessageRepository.syncAllChats(app, "app_startup") }

    @Test
    fun chatsNewestFirstWithLatestMessageUnreadCountAndSearch() {
        chats("Bob", "Carol", "Alice")
        runBlocking {
            // Two DELIVERED messages in chat-Bob from bob-id, m2 an hour after m1, so Bob's badge
            // should read 2 and his preview should show m2.
            listOf("m1" to "2024-01-09T09:00:00.000Z", "m2" to "2024-01-09T10:00:00.000Z").forEach { (id, at) ->
                db.messageDao().upsertMessage(MessageEntity(id, "chat-Bob", "bob-id", "see you $id", "text", "DELIVERED", at, null))
            }
        }
        show()
        await { shown("see you m2") }
        // Row tops in Bob, Carol, Alice order; they equal their sorted copy only if each row sits
        // above the next.
        val tops = listOf("Bob", "Carol", "Alice").map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(tops.sorted(), tops)
        rule.onNodeWithText("2").assertExists()
        rule.onNodeWithText("preview of Carol").assertExists()

        // The search field is the only node with a set-text action; "car" should match Carol and
        // no other title.
        rule.onNode(hasSetTextAction()).performTextInput("car")
        await { !shown("Bob") }
        assertEquals(false, shown("Alice"))
        rule.onNodeWithText("Carol").performClick()
        assertEquals("chat-Carol" to "Carol", opened)
    }

    @Test
    fun anImageSentWhileTheAppWasClosedComesWithTheSyncReadyToDownload() {
        // A random seven-digit suffix gives a different phone number on each run.
        StandIn.signInApp("+49151" + (1_000_000..9_999_999).random())
        val alice = StandIn.otherUser("+49152" + (1_000_000..9_999_999).random())
        val id = post(alice, "chat-alice", type = "image")
        // This URL is the media id that the download job and metadata lookups use below.
        val url = "${StandIn.server.url}/storage/v1/object/public/chat-images/$id.jpg"
        StandIn.rest(alice, HttpMethod.Post, "message_images", """{"message_id":"$id","image_url":"$url","position":0}""")
        // The running app's media event for that row gives up when no message is stored (3.1 s):
        // as on a closed app, only the sync brings the image.
        Thread.sleep(4_000)
        show()
        startupSync()
        await { shown("Photo") }
        // Its download job, which the data settings start or leave for a tap.
        StandIn.await { runBlocking { db.downloadJobDao().getByMediaId(url) } }
        // The metadata row ties the image URL back to the posted message id.
        assertEquals(id, runBlocking { db.mediaMetadataDao().getByMediaId(url) }!!.messageId)
    }

    @Test
    fun selectedChatIsDeletedWithItsTombstoneOnTheServerAndStaysDeletedAfterAReinstall() {
        val me = StandIn.signInApp("+49151" + (1_000_000..9_999_999).random())
        chats("Bob", "Carol")
        // A server message in each chat, so a later sync has rows for both chats to bring back.
        post(StandIn.otherUser("+49152" + (1_000_000..9_999_999).random()), "chat-Bob")
        post(StandIn.otherUser("+49153" + (1_000_000..9_999_999).random()), "chat-Carol")
        show()
        await { shown("Bob") }
        longPress("Bob")
        // A tap in selection mode selects, it does not open.
        rule.onNodeWithText("Carol").performClick()
        // The second tap unselects Carol again, so only Bob, selected by the long press, is
        // deleted.
        rule.onNodeWithText("Carol").performClick()
        assertNull(opened)
        rule.onNodeWithContentDescription("Delete selected").performClick()
        rule.onNodeWithText("This only affects your own device.").assertExists()
        rule.onNodeWithText("Delete").performClick()

        await { !shown("Bob") }
        rule.onNodeWithText("Carol").assertExists()
        assertNull(runBlocking { db.chatDao().getChatById("chat-Bob") })
        // Polls the deleted_chats_by_user table until a row for chat-Bob appears, since the server
        // write can come after the local delete.
        val tombstones = StandIn.await {
            SupabaseClient.client.from("deleted_chats_by_user").select { filter { eq("chat_id", "chat-Bob") } }
                .decodeList<JsonObject>().takeIf { it.isNotEmpty() }
        }
        // A JSON string prints with its quotes, hence the quoted id.
        assertEquals("\"$me\"", tombstones.single()["user_id"].toString())

        // Reinstalled: an empty database, and the sync reads the tombstone before the server's rows.
        StandIn.clearDatabase(app)
        startupSync()
        assertNotNull(runBlocking { db.chatDao().getChatById("chat-Carol") })
        // Bob stays absent even though its message is on the server.
        assertNull(runBlocking { db.chatDao().getChatById("chat-Bob") })
    }

    @Test
    fun pinStopsAtThreeAndArchiveMovesAChatToTheArchivedViewAndBack() {
        chats("A1", "A2", "A3", "A4")
        show()
        await { shown("A4") }
        longPress("A1")
        listOf("A2", "A3", "A4").forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithContentDescription("Pin").performClick()
        // Four chats were selected but the count should settle at 3; the sleep gives a late fourth
        // pin time to show before the count is checked again.
        await { runBlocking { db.chatDao().getPinnedCount() } == 3 }
        Thread.sleep(300)
        assertEquals(3, runBlocking { db.chatDao().getPinnedCount() })
        // A4, the last one selected, is the chat left unpinned.
        assertEquals(false, runBlocking { db.chatDao().getChatById("chat-A4")!!.isPinned })

        longPress("A2")
        rule.onNodeWithContentDescription("Archive").performClick()
        // The archived row may stay on screen for a frame after the count shows.
        await { shown("Archived (1)") && !shown("A2") }
        // Archiving unpinned it.
        assertEquals(false, runBlocking { db.chatDao().getChatById("chat-A2")!!.isPinned })
        rule.onNodeWithText("Archived (1)").performClick()
        await { shown("A2") }
        // The archived view lists only archived chats, so A1 is absent there.
        assertEquals(false, shown("A1"))
        longPress("A2")
        rule.onNodeWithContentDescription("Unarchive").performClick()
        await { !shown("A2") }
        // Back on the main list, A2 is unarchived again and the Archived entry is gone.
        rule.onNodeWithContentDescription("Back").performClick()
        await { shown("A2") && shown("A1") }
        assertEquals(false, shown("Archived (1)"))
    }
}
