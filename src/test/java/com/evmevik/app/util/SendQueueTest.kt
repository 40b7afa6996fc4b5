/*
 * Sends texts through MediaRepository.sendTextMessage while the StandIn server is stopped, then
 * checks the result on the restarted server, in Room's message and send-item rows, and in
 * SendRetryRegistry. Each test gets a new chat id, a signed-in user with a random number, and a
 * second user, Alice, whose session reads the chat's rows back over REST. All of the chat's work
 * shares one unique name, the chat id, so works() sees the whole queue. WorkManager runs on real
 * executors, so every check polls through await, and the database is cleared after each test.
 */
package com.evmevik.app.util

import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evmevik.app.HalaApplication
import com.evmevik.app.StandIn
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.SendItemState
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.data.remote.db.MediaRepository
import com.evmevik.stub.Session
import io.ktor.http.HttpMethod
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

// Texts typed while the stand-in server cannot be reached: the chat's send falls back to its
// queue in WorkManager (configured as the app configures it, the network constraint and the
// backoff in the test's hands), which sends them once the server is back.
@RunWith(RobolectricTestRunner::class)
class SendQueueTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()
    private val messages get() = HalaDatabase.getInstance(app).messageDao()
    /**
     * A new chat per test instance keeps each test's unique work and server rows apart.
     */
    private val chatId = UUID.randomUUID().toString()
    private lateinit var me: String
    private lateinit var alice: Session

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration,
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        // Random numbers keep these users from clashing with those of other tests on the same
        // server.
        me = StandIn.signInApp("+49151" + (1_000_000..9_999_999).random())
        alice = StandIn.otherUser("+49152" + (1_000_000..9_999_999).random())
        runBlocking { ChatRepository.ensureChatExistsLocally(app, chatId, alice.userId, "Alice") }
    }

    @After fun clear() = StandIn.clearDatabase(app)

    /** Runs [block] with the server down, and starts a new one (an empty one) after it. */
    private fun <T> offline(block: () -> T): T {
        StandIn.stop()
        // The restart in finally runs even if block throws, so later steps and tests still find a
        // server.
        try { return block() } finally { StandIn.start() }
    }

    /** Sends [text] as the chat's send button does; the id of its message. */
    private fun send(text: String): String = UUID.randomUUID().toString().also {
        // The message id is chosen here and passed in, so the test can look up the message row and
        // its send item by it.
        runBlocking { MediaRepository.sendTextMessage(app, chatId, me, text, null, "", null, null, it) }
    }

    /**
     * Lists every work under the chat's name, finished runs included.
     */
    private fun works() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(chatId).get()

    /** Lets the chat's queued work pass its network constraint (and its backoff), as a connected phone would. */
    private fun connect(vararg work: WorkInfo = works().filter { !it.state.isFinished }.toTypedArray()) =
        work.forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }

    /** The ids of the chat's rows on the server, in the order they were stored. */
    private fun serverIds(): List<String> = Json.parseToJsonElement(StandIn.rest(alice, HttpMethod.Get, "messages?chat_id=eq.$chatId"))
        .jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }

    /**
     * Sent means no longer pending and status "sent"; the !! fails the test if the row is gone.
     */
    private fun sent(id: String) = runBlocking { messages.getMessageById(id)!!.let { !it.isPending && it.status == "sent" } }

    /**
     * single() fails if a text has no send item or more than one.
     */
    private fun itemOf(id: String) = runBlocking { HalaDatabase.getInstance(app).sendItemDao().getItemsForMessage(id).single() }

    /**
     * Polls up to 400 times, 50 ms apart, for about 20 seconds in all, idling the main looper each
     * round so work posted to it can run.
     */
    private fun await(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun queuedTextReachesTheServerAndIsMarkedSent() {
        // Sent while offline, the text is left to the queue: exactly one enqueued work and a
        // pending message.
        val id = offline { send("hello") }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), works().map { it.state })
        assertTrue(runBlocking { messages.getMessageById(id)!!.isPending })

        connect()
        // Requiring serverIds to equal exactly [id] also rules out a duplicate insert of the same
        // text.
        await("the row on the server") { serverIds() == listOf(id) && sent(id) }
        assertTrue(StandIn.rest(alice, HttpMethod.Get, "messages?id=eq.$id").contains("\"text\":\"hello\""))
    }

    @Test
    fun twoQueuedTextsGoOutInOrder() {
        val (first, second) = offline { listOf(send("one"), send("two")) }
        // The second may pass its constraint first: it still waits for the first.
        connect(*works().reversed().toTypedArray())
        // Waits only for the second text; the full server order is checked afterwards.
        await("both rows") { serverIds().size == 2 && sent(second) }
        assertEquals(listOf(first, second), serverIds())
    }

    @Test
    fun cancelledTextStaysOffTheServerAndTheNextOneGoesOut() {
        val (first, second) = offline { listOf(send("never mind"), send("this one")) }
        // Cancels the first text's send item while both texts are still queued.
        runBlocking { SendQueueManager.cancelSendItem(app, itemOf(first).itemId) }
        assertEquals(SendItemState.CANCELLED, itemOf(first).state)

        // The chat's queue is started again for what stood behind the cancelled text.
        await("the next text queued again") { works().any { it.state == WorkInfo.State.ENQUEUED } }
        connect()
        await("the next text sent") { sent(second) }
        assertEquals(listOf(second), serverIds())
        // The cancelled text stays pending locally: it is neither marked sent nor removed.
        assertTrue(runBlocking { messages.getMessageById(first)!!.isPending })
    }

    @Test
    fun failingSendIsRetriedThenFailedAndRetriedWhenTheNetworkReturns() {
        val id = offline {
            val id = send("are you there?")
            // Each run ends in a retry while the server cannot be reached; the seventh gives up.
            await("the send given up") { connect(); works().single().state == WorkInfo.State.FAILED }
            // runAttemptCount counts every run, including the last one that failed.
            assertEquals(7, works().single().runAttemptCount)
            id
        }
        // The failure on the send item and in SendRetryRegistry is awaited apart from the work's
        // state.
        await("the failure recorded") { itemOf(id).state == SendItemState.FAILED && id in SendRetryRegistry.failedMessageIds }
        assertTrue(runBlocking { messages.getMessageById(id)!!.isPending })
        assertEquals(emptyList<String>(), serverIds())

        // The network comes back: the app retries what failed, through the chat's queue.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        await("the retry queued") { works().any { it.state == WorkInfo.State.ENQUEUED } }
        connect()
        await("the retried text sent") { sent(id) }
        assertEquals(listOf(id), serverIds())
        // A successful retry takes the id out of the failed set.
        assertTrue(id !in SendRetryRegistry.failedMessageIds)
    }
}
