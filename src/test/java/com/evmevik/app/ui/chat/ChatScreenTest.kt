package com.evmevik.app.ui.chat

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evmevik.app.HalaApplication
import com.evmevik.app.StandIn
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.util.DownloadQueueManager
import com.evmevik.stub.Session
import io.ktor.http.HttpMethod
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The chat as the app shows it, against the stand-in server: ChatScreen with its bubbles, composer
// and dialogs, the send queue's work run by WorkManager's test driver.
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()
    private lateinit var me: String
    private lateinit var alice: Session
    private val chatId = UUID.randomUUID().toString()
    private val openedChats = mutableListOf<String>()

    /** Answers the pickers the screen launches with [pickerResults], by contract class. */
    private val pickerResults = mutableMapOf<Class<*>, Any?>(ActivityResultContracts.RequestPermission::class.java to false)
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                @Suppress("UNCHECKED_CAST")
                dispatchResult(requestCode, pickerResults[contract.javaClass] as O)
            }
        }
    }

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        DownloadQueueManager.init(app)
        me = StandIn.signInApp("+49151" + (1_000_000..9_999_999).random())
        alice = StandIn.otherUser("+49152" + (1_000_000..9_999_999).random())
        runBlocking { ChatRepository.ensureChatExistsLocally(app, chatId, alice.userId, "Alice") }
    }

    @After fun clear() = StandIn.clearDatabase(app)

    private fun openChat() = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
            ChatScreen(chatId, "Alice", alice.userId, null, null, {}, {}, { openedChats += it })
        }
    }

    private var sent = 0

    /** Alice's text in the chat, a second after her previous one. */
    private fun aliceSays(text: String): String = UUID.randomUUID().toString().also {
        val at = java.time.Instant.now().minusSeconds(600L - sent++)
        StandIn.rest(alice, HttpMethod.Post, "messages",
            """{"id":"$it","chat_id":"$chatId","sender_id":"${alice.userId}","message_type":"text","text":"$text","created_at":"$at"}""")
    }

    private fun serverRows(query: String) = StandIn.rest(alice, HttpMethod.Get, query)

    private fun waitFor(node: () -> SemanticsNodeInteraction): SemanticsNodeInteraction {
        compose.waitUntil(20_000) { runCatching { node().assertExists() }.isSuccess }
        return node()
    }

    private fun waitForServer(query: String, check: (String) -> Boolean): String {
        var rows = ""
        compose.waitUntil(20_000) { rows = serverRows(query); check(rows) }
        return rows
    }

    /** Lets the queued sends' network constraint pass, as a connected phone would. */
    private fun connectSendQueue() {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(chatId).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
    }

    private fun type(text: String) {
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    private fun myRow(text: String) = waitForServer("messages?chat_id=eq.$chatId&text=eq.$text") { it.contains(text) }

    @Test
    fun openChatShowsMessagesMarksThemReadAndSendsText() {
        val incoming = aliceSays("hello there")
        openChat()
        waitFor { compose.onNodeWithText("hello there") }
        // The incoming message on screen is read, on the server too.
        waitForServer("messages?id=eq.$incoming") { it.contains("\"read\"") }

        type("hi Alice")
        val row = myRow("hi Alice")
        assertTrue(row, row.contains("\"sender_id\":\"$me\""))
        waitFor { compose.onNodeWithContentDescription("Sent") }
        assertEquals("", runBlocking { HalaDatabase.getInstance(app).messageDao().getPendingMessageIds(chatId) }.joinToString())
    }

    @Test
    fun replyBySwipeEditAndDelete() {
        val incoming = aliceSays("lunch today?")
        openChat()
        waitFor { compose.onNodeWithText("lunch today?") }.performTouchInput { swipeRight() }
        waitFor { compose.onNodeWithText("Replying to Alice") }
        type("yes, at noon")
        val reply = myRow("yes, at noon")
        assertTrue(reply, reply.contains("\"reply_to_id\":\"$incoming\"") && reply.contains("\"reply_to_text\":\"lunch today?\""))

        // Edit: select the own message, More, Edit, new text.
        waitFor { compose.onNodeWithText("yes, at noon") }.performTouchInput { longClick() }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onNode(hasSetTextAction() and hasText("yes, at noon")).performTextClearance()
        type("yes, at one")
        val edited = myRow("yes, at one")
        assertTrue(edited, edited.contains("\"edited_at\":\""))
        waitFor { compose.onNodeWithText("edited ") }

        // Delete for everyone: gone here and marked deleted on the server.
        waitFor { compose.onNodeWithText("yes, at one") }.performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Delete").performClick()
        waitFor { compose.onNodeWithText("Delete for everyone") }.performClick()
        waitForServer("messages?chat_id=eq.$chatId&sender_id=eq.$me") { it.contains("\"deleted_at\":\"") }
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("yes, at one") == 0 }

        // Delete for me: Alice's message goes from this device only.
        compose.onNodeWithText("lunch today?").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Delete").performClick()
        assertEquals(0, compose.onAllNodesWithTextCount("Delete for everyone"))
        waitFor { compose.onNodeWithText("Delete for me") }.performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("lunch today?") == 0 }
        val kept = serverRows("messages?id=eq.$incoming")
        assertTrue(kept, kept.contains("lunch today?") && !kept.contains("\"deleted_at\":\""))
    }


    @Test
    fun searchJumpsToTheMatch() {
        aliceSays("where is the needle")
        repeat(15) { aliceSays("filler $it") }
        openChat()
        // The chat's sync stores all 16 before the list is looked at.
        StandIn.await { runBlocking { HalaDatabase.getInstance(app).messageDao().observeMessagesForChat(chatId).first().size == 16 } }
        waitFor { compose.onNodeWithText("filler 14") }
        compose.onNodeWithText("where is the needle").assertIsNotDisplayed()
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Search").performClick()
        compose.onNode(hasSetTextAction() and hasText("Search in chat")).performTextInput("needle")
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("where is the needle").assertIsDisplayed() }.isSuccess }
        compose.onNodeWithText("1/1").assertExists()
    }

    @Test
    fun forwardToAnotherChatUnlessThatPersonLimitedMe() {
        aliceSays("pass this on")
        val bob = StandIn.otherUser("+49153" + (1_000_000..9_999_999).random())
        val carol = StandIn.otherUser("+49154" + (1_000_000..9_999_999).random())
        val bobChat = UUID.randomUUID().toString()
        runBlocking {
            ChatRepository.ensureChatExistsLocally(app, bobChat, bob.userId, "Bob")
            ChatRepository.ensureChatExistsLocally(app, UUID.randomUUID().toString(), carol.userId, "Carol")
        }
        StandIn.rest(carol, HttpMethod.Post, "limited_users", """{"limiter_id":"${carol.userId}","limited_id":"$me"}""")
        openChat()
        waitFor { compose.onNodeWithText("pass this on") }.performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Forward").performClick()

        // Carol limited this user: her row can't be picked.
        waitFor { compose.onNodeWithText("Can't forward to this person") }
        waitFor { compose.onNodeWithText("Bob") }.performClick()
        compose.onNodeWithContentDescription("Send forward").performClick()
        compose.waitUntil(20_000) { openedChats == listOf(bobChat) }
        waitForServer("messages?chat_id=eq.$bobChat") { it.contains("pass this on") && it.contains("\"sender_id\":\"$me\"") }
        assertFalse(serverRows("messages?text=eq.pass this on&sender_id=eq.$me&chat_id=neq.$bobChat").contains("pass this on"))
    }

    @Test
    fun strangerBannerBlocksAndLimits() {
        aliceSays("hi, we haven't met")
        openChat()
        waitFor { compose.onNodeWithText("Add") }
        compose.onNodeWithText("Limit").performClick()
        waitFor { compose.onNodeWithText("Unlimit") }
        assertTrue(StandIn.rest(alice, HttpMethod.Get, "limited_users?limiter_id=eq.$me").contains(alice.userId))
        compose.onNodeWithText("Block").performClick()
        waitFor { compose.onNodeWithText("You blocked this contact. Unblock to send messages.") }
        assertTrue(StandIn.rest(alice, HttpMethod.Get, "blocked_users?blocker_id=eq.$me").contains(alice.userId))
        assertEquals(0, compose.onAllNodesWithTextCount("Message"))
        compose.onNodeWithText("Unblock").performClick()
        waitFor { compose.onNode(hasSetTextAction() and hasText("Message")) }
    }

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().size
}
