/*
 * Sends one push through the messaging service that the manifest declares and checks what it must
 * leave behind. It looks for the message and its chat in Room, a notification tagged with the chat
 * id, a line in fcm_debug_log.txt, and started and finished rows in push_diagnostics. It then
 * checks that pushing the same message again adds no notification and that onNewToken replaces an
 * older token row. The phone numbers get random seven-digit suffixes, new on each run.
 */
package com.evmevik.app

import android.app.NotificationManager
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.PushDiagnosticRow
import com.evmevik.app.util.PushTrace
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.github.jan.supabase.postgrest.from
import io.ktor.http.HttpMethod
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// A push delivered to the messaging service the manifest declares for Firebase's messaging event,
// while the realtime sync is not running, against the stand-in server.
@RunWith(RobolectricTestRunner::class)
class PushMessagingTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()

    @Test
    fun aPushedMessageIsStoredNotifiedLoggedAndTracedAndANewTokenReplacesTheOldOne() {
        // The signed-in id is kept for the token check at the end.
        val me = StandIn.signInApp("+49151" + (1_000_000..9_999_999).random())
        val alice = StandIn.otherUser("+49152" + (1_000_000..9_999_999).random())
        val chatId = UUID.randomUUID().toString()
        val id = UUID.randomUUID().toString()
        // The other user posts the message; the push carries only its id, so the text must come
        // from the server.
        StandIn.rest(alice, HttpMethod.Post, "messages",
            """{"id":"$id","chat_id":"$chatId","sender_id":"${alice.userId}","message_type":"text","text":"are you up?"}""")

        // The service the manifest names for the messaging event, created as the system creates it.
        val declared = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(declared.single().serviceInfo.name) as Class<FirebaseMessagingService>
        // create runs onCreate as the system would before delivering messages.
        val service = Robolectric.buildService(type).create().get()
        // A sent time 1 500 ms in the past must show up as an fcm_delay_ms of at least 1 500.
        service.onMessageReceived(RemoteMessage(bundleOf("message_id" to id, "google.sent_time" to System.currentTimeMillis() - 1_500)))

        val db = HalaDatabase.getInstance(app)
        assertEquals("are you up?", runBlocking { db.messageDao().getMessageById(id) }!!.text)
        // The chat row is built from the message, with its sender as direct recipient.
        assertEquals(alice.userId, runBlocking { db.chatDao().getChatById(chatId) }!!.directRecipientUserId)
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.activeNotifications.any { it.tag == chatId })
        val log = File(app.filesDir, "fcm_debug_log.txt").readText()
        assertTrue(log, log.contains("PUSH_PROCESSED messageId=$id savedToRoom=true"))

        // Buffered trace rows are sent before reading them back.
        runBlocking { PushTrace.flush(app) }
        val rows = runBlocking { SupabaseClient.client.from("push_diagnostics").select().decodeList<PushDiagnosticRow>() }
        assertEquals(listOf("started", "finished"), rows.map { it.stage })
        val finished = rows.last()
        // Expected on the finished row: token fresh, fetch ok, processor ok, saved to Room.
        assertEquals(listOf<Any?>("fresh", "ok", true, true), listOf(finished.token_state, finished.fetch_result, finished.processor_ok, finished.saved_to_room))
        assertTrue(finished.fcm_delay_ms!! >= 1_500)

        // The same message pushed again, once stored and seen, is not notified a second time.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Same id again, without a sent time.
        service.onMessageReceived(RemoteMessage(bundleOf("message_id" to id)))
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.activeNotifications.none { it.tag == chatId })

        // A new registration token replaces the one an earlier start registered.
        runBlocking { SupabaseClient.client.from("device_tokens").insert(mapOf("user_id" to me, "token" to "old-token")) }
        service.onNewToken("new-token")
        val tokens = runBlocking { SupabaseClient.client.from("device_tokens").select { filter { eq("user_id", me) } }.data }
        // data is raw JSON text, so contains checks the token strings anywhere in it.
        assertTrue(tokens, tokens.contains("new-token") && !tokens.contains("old-token"))
    }
}
