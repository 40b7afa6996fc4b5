/*
 * Robolectric tests that run the app as its manifest wires it, sign in through StandIn, and have
 * another user write rows with StandIn.rest. Each test then polls with StandIn.await until the
 * app's own sync, database, notifications or realtime channels reach the expected state.
 * signedInWithAlice is the shared setup, and it must run first in each message test because it
 * starts the foreground service and waits for the global channel. Random phone numbers and UUIDs
 * keep rows from different tests apart on the server, which stays up for the whole class.
 */
package com.evmevik.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.ContactsContract
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.MediaRepository
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.util.AnnouncementNote
import com.evmevik.app.util.UserSession
import com.evmevik.stub.Session
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import io.ktor.http.HttpMethod
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The app started through its manifest, and the messages another user writes on the stand-in
// server reaching it through GlobalMessageSync.
@RunWith(RobolectricTestRunner::class)
class LiveMessagesTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()

    @After fun clear() = StandIn.clearDatabase(app)
    private val messages get() = HalaDatabase.getInstance(app).messageDao()
    /**
     * Only notifications still posted are listed, so a cancelled one disappears from this array.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
    /**
     * Treats a notification's tag as the chat id it belongs to.
     */
    private fun notificationOf(chatId: String) = notifications.firstOrNull { it.tag == chatId }

    /**
     * True once any realtime subscription whose topic contains the given name is SUBSCRIBED; a
     * partial match is enough.
     */
    private fun joined(channel: String) = SupabaseClient.client.realtime.subscriptions.values.any {
        it.topic.contains(channel) && it.status.value == RealtimeChannel.Status.SUBSCRIBED
    }

    /**
     * JUnit builds a new instance for each test, so every test draws its own random number.
     */
    private val alicePhone = "+49152" + (1_000_000..9_999_999).random()

    /**
     * The app signed in as a new user, its foreground service started (which starts the sync), and
     * Alice, another new user, about to write to it in a new chat.
     */
    private fun signedInWithAlice(): Triple<String, Session, String> {
        val me = StandIn.signInApp("+49151" + (1_000_000..9_999_999).random())
        val alice = StandIn.otherUser(alicePhone)
        // Creating the service is what starts the sync; the title check confirms that its
        // foreground notification was posted.
        val service = Robolectric.buildService(HalaForegroundService::class.java).create().get()
        assertEquals("Hala is running", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // Waiting for the global channel before returning means messages sent right afterwards
        // cannot be missed by a channel that has not joined yet.
        StandIn.await { joined("global-messages") }
        return Triple(me, alice, UUID.randomUUID().toString())
    }

    /**
     * Posts the row as the other user straight to the messages table, with a fresh UUID as its id,
     * and returns that id.
     */
    private fun send(from: Session, chatId: String, text: String): String = UUID.randomUUID().toString().also {
        StandIn.rest(from, HttpMethod.Post, "messages",
            """{"id":"$it","chat_id":"$chatId","sender_id":"${from.userId}","message_type":"text","text":"$text"}""")
    }

    private fun serverRow(who: Session, id: String) = StandIn.rest(who, HttpMethod.Get, "messages?id=eq.$id")

    @Test
    fun appStartsThroughTheManifest() {
        // Media processing listens to the four media tables; network and contact changes are watched.
        for (table in listOf("image", "video", "document", "audio")) StandIn.await { joined("$table-inserts-diagnostic") }
        assertFalse(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        assertTrue(shadowOf(app.contentResolver).getContentObservers(ContactsContract.CommonDataKinds.Phone.CONTENT_URI).isNotEmpty())

        // A crash leaves its report for the next start, numbers and link parameters redacted.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(
            Thread("worker"), IllegalStateException("no chat for +4915112345678 at https://x.example/a?token=s3cret")
        )
        // The file is read right after the handler call, so the handler must have written it
        // before returning.
        val report = File(app.filesDir, "last_crash.txt").readText()
        assertTrue(report, report.contains("[phone redacted]") && report.contains("https://x.example/a?[params redacted]"))
    }

    @Test
    fun incomingMessageIsStoredWithItsChatDeliveredAndNotified() {
        val (_, alice, chatId) = signedInWithAlice()
        val id = send(alice, chatId, "hello")

        // The sync stores the row asynchronously, so the test polls until the row appears.
        assertEquals("hello", StandIn.await { runBlocking { messages.getMessageById(id) } }.text)
        val chat = StandIn.await { runBlocking { HalaDatabase.getInstance(app).chatDao().getChatById(chatId) } }
        assertEquals(alice.userId, chat.directRecipientUserId)
        assertEquals(listOf(alicePhone, alicePhone), listOf(chat.directRecipientPhone, chat.title))
        // The receiving app sets the server row to delivered, and the sender sees that through its
        // own read.
        StandIn.await { serverRow(alice, id).contains("\"delivered\"") }

        // One notification for the chat; a tap opens the app on it.
        val tap = StandIn.await { notificationOf(chatId) }.notification.contentIntent
        assertEquals(chatId, shadowOf(tap).savedIntent.getStringExtra(NotificationHelper.EXTRA_CHAT_ID))
        send(alice, chatId, "are you there?")
        // The second message must raise the same notification's count to 2; the count of tagged
        // entries below shows that no second entry was posted.
        StandIn.await { notificationOf(chatId)?.notification?.number == 2 }
        assertEquals(1, notifications.count { it.tag == chatId })
    }

    @Test
    fun theChatANotificationOpensLeavesItsRealtimeChannelWithTheChat() {
        val (me, alice, chatId) = signedInWithAlice()
        UserSession.setCachedUserId(app, me)
        // commit() writes the flags synchronously, so they are stored before the activity
        // launches.
        app.getSharedPreferences("hala_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("onboarding_permissions_done", true).putBoolean("explore_hala_shown", true).commit()
        AnnouncementNote.dismiss(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        send(alice, chatId, "hello")
        val tap = shadowOf(StandIn.await { notificationOf(chatId) }.notification.contentIntent).savedIntent

        // The app's own frames, with no test rule in between: the open chat listens for deletions.
        fun idleUntil(check: () -> Boolean) = StandIn.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); check() }
        // Each poll idles the main looper for 50 ms, because the activity's frames and posted work
        // advance only while that looper is run.
        ActivityScenario.launch<MainActivity>(tap).use { scenario ->
            idleUntil { joined("deletions-$chatId") }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Going back closes the chat: the tracker must forget it, and the chat's deletions
            // channel must leave.
            idleUntil { CurrentChatTracker.currentOpenChatId == null && !joined("deletions-$chatId") }
        }
    }

    @Test
    fun noNotificationWhileTheChatIsOpen() {
        val (_, alice, chatId) = signedInWithAlice()
        // Marks the chat as open without any activity. The finally resets it because the tracker
        // is global and later tests share it.
        CurrentChatTracker.currentOpenChatId = chatId
        try {
            val id = send(alice, chatId, "seen at once")
            StandIn.await { runBlocking { messages.getMessageById(id) } }
            // Waiting for delivered shows the message was fully handled, so the missing
            // notification is not a timing accident.
            StandIn.await { serverRow(alice, id).contains("\"delivered\"") }
            assertNull(notificationOf(chatId))
        } finally {
            CurrentChatTracker.currentOpenChatId = null
        }
    }

    @Test
    fun deleteForEveryoneRemovesTheRowOnTheOtherSide() {
        val (me, alice, chatId) = signedInWithAlice()
        val theirs = send(alice, chatId, "oops")
        StandIn.await { runBlocking { messages.getMessageById(theirs) } }
        StandIn.await { notificationOf(chatId) }

        // A soft delete: the other user sets deleted_at on the server row rather than removing the
        // row.
        StandIn.rest(alice, HttpMethod.Patch, "messages?id=eq.$theirs", """{"deleted_at":"2030-01-01T00:00:00Z"}""")
        StandIn.await { runBlocking { messages.getMessageById(theirs) } == null }
        // Nothing unread is left, so the chat's notification goes too.
        StandIn.await { notificationOf(chatId) == null }

        // And this device's own delete for everyone reaches the server.
        val mine = UUID.randomUUID().toString()
        runBlocking { MediaRepository.sendTextMessage(app, chatId, me, "mine", null, "", null, null, mine) }
        StandIn.await { serverRow(alice, mine).contains("\"mine\"") }
        // The string result reports the outcome; on success the server row carries deleted_at and
        // the local row is gone.
        assertEquals("SUCCESS", runBlocking { MessageRepository.deleteForEveryone(app, messages.getMessageById(mine)!!) })
        assertTrue(serverRow(alice, mine).contains("\"deleted_at\":\""))
        assertNull(runBlocking { messages.getMessageById(mine) })
    }

    @Test
    fun statusOnlyMovesForward() {
        val (me, alice, chatId) = signedInWithAlice()
        val mine = UUID.randomUUID().toString()
        runBlocking { MediaRepository.sendTextMessage(app, chatId, me, "hi", null, "", null, null, mine) }
        // Waiting for isPending to turn false means the send has finished, so the later status
        // patches land on a row that exists.
        StandIn.await { runBlocking { messages.getMessageById(mine) }?.isPending == false }

        StandIn.rest(alice, HttpMethod.Patch, "messages?id=eq.$mine", """{"status":"read"}""")
        StandIn.await { runBlocking { messages.getMessageById(mine) }?.status == "read" }
        // A stale "delivered" arriving after "read" does not take it back.
        StandIn.rest(alice, HttpMethod.Patch, "messages?id=eq.$mine", """{"status":"delivered","text":"hi!"}""")
        // The text change acts as a marker: once it shows locally, this update has been applied,
        // so the status check that follows is not read too early.
        StandIn.await { runBlocking { messages.getMessageById(mine) }?.text == "hi!" }
        assertEquals("read", runBlocking { messages.getMessageById(mine) }!!.status)
    }
}
