/*
 * Drives ChatScreen for a chat with alice, another user on StandIn's server, and checks both the
 * screen and the server rows that result. Pickers are answered by an ActivityResultRegistry
 * provided through a composition local, by contract class. Queued sends and downloads are
 * WorkManager work that runs only when workUntil marks its constraints met. Server rows are read
 * as JSON text with alice's session. One signed-in user serves the whole class, while each test
 * gets a new alice and a new chat id.
 */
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
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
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
import com.evmevik.app.HalaForegroundService
import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.SendItemState
import com.evmevik.app.util.AutoDownloadPreference
import android.provider.MediaStore
import com.evmevik.app.StandIn
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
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
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The chat as the app shows it, against the stand-in server: ChatScreen with its bubbles, composer
// and dialogs, the send queue's work run by WorkManager's test driver.
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()

        /** The app's user, one for the class as on a phone: the realtime sync keeps the first one signed in. */
        private var signedIn: String? = null
    }

    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()
    private lateinit var me: String
    private lateinit var alice: Session
    /**
     * A new chat id per test, so server rows from other tests never match this test's queries.
     */
    private val chatId = UUID.randomUUID().toString()
    /**
     * Collects the chat ids the screen's last callback asks to open.
     */
    private val openedChats = mutableListOf<String>()

    /** Answers the pickers the screen launches with [pickerResults], by contract class. */
    private val pickerResults = mutableMapOf<Class<*>, Any?>(ActivityResultContracts.RequestPermission::class.java to false)
    /**
     * onLaunch starts no activity: it answers at once with the value stored for the contract's
     * class, null when none is stored, and false for permission requests unless a test changes it.
     */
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
        // PRESERVE_EXECUTORS runs work on the configured executors; work with constraints still
        // waits until the test driver marks them met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        // Comes after the test WorkManager exists; a download is unique work named by its media
        // URL, which is how the tests below look it up.
        DownloadQueueManager.init(app)
        // The first test signs in and stores the id; later tests reuse it.
        me = signedIn ?: StandIn.signInApp("+49151" + (1_000_000..9_999_999).random()).also { signedIn = it }
        alice = StandIn.otherUser("+49152" + (1_000_000..9_999_999).random())
        // The chat exists locally before the screen opens, with alice as its direct recipient.
        runBlocking { ChatRepository.ensureChatExistsLocally(app, chatId, alice.userId, "Alice") }
    }

    @After fun clear() = StandIn.clearDatabase(app)

    private fun openChat() = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
            // The last callback gets the id of a chat to open, and the forward test checks it.
            ChatScreen(chatId, "Alice", alice.userId, null, null, {}, {}, { openedChats += it })
        }
    }

    /**
     * Counts alice's messages so that each one gets a later created_at.
     */
    private var sent = 0

    /** Alice's text in the chat, a second after her previous one. */
    private fun aliceSays(text: String, type: String = "text"): String = UUID.randomUUID().toString().also {
        // Ten minutes back plus one second per earlier message: the first is at now minus 600 s,
        // the second at minus 599 s. This keeps the given order and keeps every message in the
        // past.
        val at = java.time.Instant.now().minusSeconds(600L - sent++)
        // Posted straight to the messages table with alice's token, as her own phone would insert
        // it.
        StandIn.rest(alice, HttpMethod.Post, "messages",
            """{"id":"$it","chat_id":"$chatId","sender_id":"${alice.userId}","message_type":"$type","text":"$text","created_at":"$at"}""")
    }

    private fun serverRows(query: String) = StandIn.rest(alice, HttpMethod.Get, query)

    private fun waitFor(node: () -> SemanticsNodeInteraction): SemanticsNodeInteraction {
        // runCatching turns a missing node into false, so the wait keeps polling instead of
        // failing.
        compose.waitUntil(20_000) { runCatching { node().assertExists() }.isSuccess }
        return node()
    }

    private fun waitForServer(query: String, check: (String) -> Boolean): String {
        var rows = ""
        // Queries the server again on each poll and keeps the last answer for the caller.
        compose.waitUntil(20_000) { rows = serverRows(query); check(rows) }
        return rows
    }

    private fun type(text: String) {
        // The composer is the editable field showing Message.
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * Polls for this chat's server row with the given text.
     */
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
        // The row sent from the screen carries the signed-in user as its sender.
        assertTrue(row, row.contains("\"sender_id\":\"$me\""))
        // No longer pending: sent (or already delivered).
        waitFor { compose.onNode(hasContentDescription("Sent") or hasContentDescription("Delivered")) }
        // No message of this chat is left pending in the local database.
        assertEquals("", runBlocking { HalaDatabase.getInstance(app).messageDao().getPendingMessageIds(chatId) }.joinToString())
    }

    @Test
    fun replyBySwipeEditAndDelete() {
        val incoming = aliceSays("lunch today?")
        openChat()
        // A right swipe on a bubble starts a reply to it.
        waitFor { compose.onNodeWithText("lunch today?") }.performTouchInput { swipeRight() }
        waitFor { compose.onNodeWithText("Replying to Alice") }
        type("yes, at noon")
        val reply = myRow("yes, at noon")
        // The reply row stores both the id of the message it answers and a copy of that message's
        // text.
        assertTrue(reply, reply.contains("\"reply_to_id\":\"$incoming\"") && reply.contains("\"reply_to_text\":\"lunch today?\""))
        // Only a message that is no longer pending can be edited.
        waitFor { compose.onNode(hasContentDescription("Sent") or hasContentDescription("Delivered")) }

        // Edit: select the own message, More, Edit, new text.
        waitFor { compose.onNodeWithText("yes, at noon") }.performTouchInput { longClick() }
        // Edit sits behind the More menu of the selection bar.
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Edit").performClick()
        // Clears the composer, which the edit filled with the old text, before the new text is
        // typed.
        compose.onNode(hasSetTextAction() and hasText("yes, at noon")).performTextClearance()
        type("yes, at one")
        val edited = myRow("yes, at one")
        assertTrue(edited, edited.contains("\"edited_at\":\""))
        // The matched label includes a trailing space.
        waitFor { compose.onNodeWithText("edited ") }

        // Delete for everyone: gone here and marked deleted on the server.
        waitFor { compose.onNodeWithText("yes, at one") }.performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Delete").performClick()
        waitFor { compose.onNodeWithText("Delete for everyone") }.performClick()
        waitForServer("messages?chat_id=eq.$chatId&sender_id=eq.$me") { it.contains("\"deleted_at\":\"") }
        // Polls the node count until the bubble is gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("yes, at one") == 0 }

        // Delete for me: Alice's message goes from this device only.
        compose.onNodeWithText("lunch today?").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Delete").performClick()
        // Delete for everyone is not offered for alice's message.
        assertEquals(0, compose.onAllNodesWithTextCount("Delete for everyone"))
        waitFor { compose.onNodeWithText("Delete for me") }.performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("lunch today?") == 0 }
        val kept = serverRows("messages?id=eq.$incoming")
        // The server row keeps its text and gains no deleted_at.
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
        // The list shows the newest messages, and the oldest lies outside the visible area.
        compose.onNodeWithText("where is the needle").assertIsNotDisplayed()
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Search").performClick()
        compose.onNode(hasSetTextAction() and hasText("Search in chat")).performTextInput("needle")
        // The search scrolls the match into view; assertIsDisplayed fails until it is on screen.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("where is the needle").assertIsDisplayed() }.isSuccess }
        // One match of one, shown as current/total.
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
        // carol, with her own session, limits the signed-in user on the server.
        StandIn.rest(carol, HttpMethod.Post, "limited_users", """{"limiter_id":"${carol.userId}","limited_id":"$me"}""")
        openChat()
        waitFor { compose.onNodeWithText("pass this on") }.performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Forward").performClick()

        // Carol limited this user: her row can't be picked.
        waitFor { compose.onNodeWithText("Can't forward to this person") }
        waitFor { compose.onNodeWithText("Bob") }.performClick()
        compose.onNodeWithContentDescription("Send forward").performClick()
        // After sending, the screen asks to open bob's chat and no other.
        compose.waitUntil(20_000) { openedChats == listOf(bobChat) }
        waitForServer("messages?chat_id=eq.$bobChat") { it.contains("pass this on") && it.contains("\"sender_id\":\"$me\"") }
        // No copy went to any other chat, carol's included.
        assertFalse(serverRows("messages?text=eq.pass this on&sender_id=eq.$me&chat_id=neq.$bobChat").contains("pass this on"))
    }

    @Test
    fun forwardPickerCoversTheChatAndTakesItsTaps() {
        aliceSays("pass this on")
        openChat()
        waitFor { compose.onNodeWithText("pass this on") }.performTouchInput { longClick() }
        // The root's size and the Delete action's centre, taken while the selection bar is
        // showing.
        val chat = compose.onNode(isRoot()).fetchSemanticsNode()
        val delete = compose.onNodeWithContentDescription("Delete").fetchSemanticsNode().boundsInRoot.center
        compose.onNodeWithContentDescription("Forward").performClick()
        // The picker is a window over the whole chat: a tap where the chat's Delete is stays in it.
        val picker = waitFor { compose.onNode(isRoot() and hasAnyDescendant(hasText("Forward to"))) }
        // Same size as the chat's root: the picker covers all of it.
        assertEquals(chat.size, picker.fetchSemanticsNode().size)
        // A tap on the Delete spot lands in the picker, so no delete dialog opens and the picker
        // stays open.
        picker.performTouchInput { click(delete) }
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithTextCount("Delete message?"))
        compose.onNodeWithText("Forward to").assertExists()
    }

    @Test
    fun timesAndDayHeadersAreThePhonesLocalOnes() {
        // The default time zone is JVM-wide; finally puts it back so other tests keep theirs.
        val zone = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Dubai"))
        try {
            // 21:30 UTC on 9 March is 01:30 on 10 March in Dubai.
            StandIn.rest(alice, HttpMethod.Post, "messages", """{"id":"${UUID.randomUUID()}","chat_id":"$chatId","sender_id":"${alice.userId}",""" +
                """"message_type":"text","text":"late night","created_at":"2024-03-09T21:30:00Z"}""")
            openChat()
            waitFor { compose.onNodeWithText("late night") }
            // Asia/Dubai is four hours ahead of UTC, so 21:30 UTC shows as 01:30.
            compose.onNodeWithText("01:30").assertExists()
            // The day header follows the local date, one day after the UTC one.
            compose.onNodeWithText("10 March 2024").assertExists()
        } finally {
            java.util.TimeZone.setDefault(zone)
        }
    }

    @Test
    fun failedSendShowsItsReasonAndRetry() {
        val doc = file("report.pdf", "%PDF-1.4 report".toByteArray())
        openChat()
        // The OpenDocument picker answers with this file's URI.
        attach("Document", Uri.fromFile(doc), ActivityResultContracts.OpenDocument::class.java)
        waitFor { compose.onNodeWithText("report.pdf") }
        compose.onNodeWithContentDescription("Send").performClick()
        // The copy the queue sends from is gone before it runs: the send fails for good.
        val items = HalaDatabase.getInstance(app).sendItemDao()
        // await hands back the first non-null answer: the single send item that is waiting or
        // uploading.
        val item = StandIn.await { runBlocking { items.getAllPendingOrUploadingItems() }.singleOrNull() }
        val copy = java.io.File(item.localFilePath)
        copy.delete()
        // Runs the queue until that message's item is FAILED.
        sendQueueUntil { runBlocking { items.getItemsForMessage(item.messageId) }.single().state == SendItemState.FAILED }
        // The failure reason is shown in the chat.
        waitFor { compose.onNodeWithText("Local file missing or empty") }
        compose.onNodeWithContentDescription("Failed").assertExists()

        // Back in place, the copy goes out on Retry.
        copy.writeBytes("%PDF-1.4 report".toByteArray())
        // Retry sends the same item again; it counts as sent once the document row has its URL.
        compose.onNodeWithText("Retry").performClick()
        sendQueueUntil { serverRows("message_documents?document_name=eq.report.pdf").contains("document_url") }
        waitFor { compose.onNode(hasContentDescription("Sent") or hasContentDescription("Delivered")) }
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


    /** Runs the chat's queued sends until [done]. */
    private fun sendQueueUntil(done: () -> Boolean) = workUntil(chatId, done)

    /** Lets the work named [name] pass its network constraint, as a connected phone would, until [done]. */
    private fun workUntil(name: String, done: () -> Boolean) {
        // Each round marks every ENQUEUED work under the name as having its constraints met, lets
        // Compose settle and checks done. 300 rounds with 100 ms pauses allow about half a minute
        // before failing.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        repeat(300) {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
                .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            compose.waitForIdle()
            if (done()) return
            Thread.sleep(100)
        }
        // The message carries the work's states, plus any download job stored under the same name,
        // which is the media URL for downloads.
        throw AssertionError("the work did not finish: " + WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get() +
            runBlocking { HalaDatabase.getInstance(app).downloadJobDao().getByMediaId(name) })
    }

    /**
     * A plain GET without credentials, so it succeeds only for public objects.
     */
    private fun fetch(url: String) = java.net.URL(url).readBytes()

    /** [bytes] stored by [who] under [path] in the stand-in's storage; the public URL. */
    private fun upload(who: Session, path: String, bytes: ByteArray): String {
        // Posts the raw bytes to the storage object endpoint with the uploader's bearer token; the
        // object is then read through the public URL returned.
        val connection = java.net.URL("${StandIn.server.url}/storage/v1/object/$path").openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${who.accessToken}")
        connection.setRequestProperty("apikey", "hala-anon-key")
        connection.outputStream.use { it.write(bytes) }
        // Any status other than 200 fails the test at once.
        assertEquals(200, connection.responseCode)
        return "${StandIn.server.url}/storage/v1/object/public/$path"
    }

    private fun attach(option: String, result: Any?, contract: Class<*>) {
        // The registry returns this value when the picker for contract opens.
        pickerResults[contract] = result
        compose.onNodeWithContentDescription("Attach").performClick()
        waitFor { compose.onNodeWithContentDescription(option) }.performClick()
    }

    private fun file(name: String, bytes: ByteArray) = java.io.File(app.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun pickedImagesArePreviewedWithCaptionAndSentThroughTheQueue() {
        // A real 64 by 48 JPEG, so the picked image can be decoded.
        val photo = java.io.File(app.cacheDir, "cat.jpg")
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        openChat()
        attach("Photos", listOf(Uri.fromFile(photo)), ActivityResultContracts.GetMultipleContents::class.java)
        // Picked images open a preview that has a caption field.
        waitFor { compose.onNode(hasSetTextAction() and hasText("Add a caption")) }.performTextInput("our cat")
        compose.onNodeWithContentDescription("Send").performClick()

        var row = ""
        // Polls the server for an image message carrying the caption, running the queue between
        // polls.
        sendQueueUntil { row = serverRows("messages?chat_id=eq.$chatId&message_type=eq.image"); row.contains("our cat") }
        // The pattern needs a quote right before id, so chat_id and sender_id don't match; the
        // first hit is the message's own id.
        val id = Regex("\"id\":\"([^\"]+)\"").find(row)!!.groupValues[1]
        val image = waitForServer("message_images?message_id=eq.$id") { it.contains("image_url") }
        val url = Regex("\"image_url\":\"([^\"]+)\"").find(image)!!.groupValues[1]
        // The uploaded image is served at its public URL.
        assertTrue(fetch(url).isNotEmpty())
        waitFor { compose.onNodeWithContentDescription("Sent") }
    }

    @Test
    fun incomingImageDownloadsOnTapAndOpensInTheAlbumViewer() {
        // Data settings: no automatic image downloads on this connection.
        AutoDownloadPreference.setEnabled(app, AutoDownloadPreference.getCurrentConnectionType(app), AutoDownloadPreference.MediaKind.IMAGE, false)
        // Downloaded files are saved through MediaStoreStandIn under the media store's authority.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        Robolectric.buildService(HalaForegroundService::class.java).create()
        // Waits until both realtime channels are SUBSCRIBED before alice inserts anything, so her
        // rows reach the phone through its feed.
        for (channel in listOf("global-messages", "image-inserts-diagnostic")) StandIn.await {
            SupabaseClient.client.realtime.subscriptions.values.any { it.topic.contains(channel) && it.status.value == RealtimeChannel.Status.SUBSCRIBED }
        }
        // Byte i is i mod 251, which gives 5,000 bytes to compare after the download.
        val bytes = ByteArray(5_000) { (it % 251).toByte() }
        val url = upload(alice, "chat-images/${UUID.randomUUID()}.jpg", bytes)
        // An image message with empty text; the image row that follows points it at the uploaded
        // file.
        val id = aliceSays("", type = "image")
        StandIn.rest(alice, HttpMethod.Post, "message_images", """{"message_id":"$id","image_url":"$url","position":0,"size_bytes":5000}""")
        openChat()

        waitFor { compose.onNodeWithContentDescription("Download") }.performClick()
        val jobs = HalaDatabase.getInstance(app).downloadJobDao()
        // The download job is keyed by the image URL, and its unique work has the same name.
        workUntil(url) { runBlocking { jobs.getByMediaId(url) }?.state == DownloadState.DOWNLOADED }
        val localPath = runBlocking { jobs.getByMediaId(url) }!!.localPath!!
        // localPath is a content URI served by MediaStoreStandIn, and reading it has to give the
        // uploaded bytes.
        assertTrue(app.contentResolver.openInputStream(Uri.parse(localPath))!!.use { it.readBytes() }.contentEquals(bytes))

        compose.onNodeWithContentDescription("Image 1").performClick()
        waitFor { compose.onNodeWithText("1 / 1") }
        compose.onNodeWithContentDescription("Album item 1").assertExists()
    }

    @Test
    fun pickedVideoIsSentWithItsThumbnail() {
        // Arbitrary bytes: the frame and the width come from the retriever shadow below.
        val clip = file("clip.mp4", ByteArray(5_000) { it.toByte() })
        openChat()
        attach("Video", Uri.fromFile(clip), ActivityResultContracts.GetContent::class.java)
        waitFor { compose.onNode(hasSetTextAction() and hasText("Add a caption")) }.performTextInput("the beach")
        compose.onNodeWithContentDescription("Send").performClick()
        // The phone's decoder, played by Robolectric's retriever: the copy queued for sending has a first frame.
        val items = HalaDatabase.getInstance(app).sendItemDao()
        val item = StandIn.await { runBlocking { items.getAllPendingOrUploadingItems() }.singleOrNull { it.mediaType == "video" } }
        // The shadow retriever answers per data source, so the frame is registered for the path of
        // the queued copy.
        val source = DataSource.toDataSource(item.localFilePath)
        ShadowMediaMetadataRetriever.addFrame(source, 0, android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")

        var row = ""
        sendQueueUntil { row = serverRows("messages?chat_id=eq.$chatId&message_type=eq.video"); row.contains("the beach") }
        val id = Regex("\"id\":\"([^\"]+)\"").find(row)!!.groupValues[1]
        val video = waitForServer("message_videos?message_id=eq.$id") { it.contains("video_url") }
        // The uploaded video matches the 5,000 picked bytes, and the thumbnail is a separate file
        // that is not empty.
        assertEquals(5_000, fetch(Regex("\"video_url\":\"([^\"]+)\"").find(video)!!.groupValues[1]).size)
        assertTrue(fetch(Regex("\"thumbnail_url\":\"([^\"]+)\"").find(video)!!.groupValues[1]).isNotEmpty())
    }

    @Test
    fun recordedVoiceNoteIsSent() {
        // Granted beforehand, so recording starts without a prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        openChat()
        waitFor { compose.onNodeWithContentDescription("Record voice note") }.performClick()
        waitFor { compose.onNodeWithContentDescription("Finish recording") }.performClick()
        waitFor { compose.onNodeWithContentDescription("Send") }.performClick()
        // The shadow recorder writes no audio: the microphone's part is played here, before the
        // queue may upload the recording.
        val items = HalaDatabase.getInstance(app).sendItemDao()
        val item = StandIn.await { runBlocking { items.getAllPendingOrUploadingItems() }.singleOrNull { it.mediaType == "voice" } }
        // 3,000 bytes go into the recording file, and the server copy has to match that size.
        java.io.File(item.localFilePath).writeBytes(ByteArray(3_000) { it.toByte() })

        var row = ""
        sendQueueUntil { row = serverRows("messages?chat_id=eq.$chatId&message_type=eq.voice"); row.contains("voice_url") }
        val url = Regex("\"voice_url\":\"([^\"]+)\"").find(row)!!.groupValues[1]
        assertEquals(3_000, fetch(url).size)
    }

    /** Each media player the app makes, in order; every source plays for two seconds and is prepared when [prepare] says so. */
    private fun mediaPlayers(): List<android.media.MediaPlayer> = mutableListOf<android.media.MediaPlayer>().also { players ->
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, -1) }
        // The list fills as the app creates players, so players.last() is always the newest one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    private fun prepare(player: android.media.MediaPlayer) {
        // The prepared listener is fired on the UI thread, then Compose is given time to settle.
        compose.runOnUiThread { shadowOf(player).invokePreparedListener() }
        compose.waitForIdle()
    }

    @Test
    fun aVoiceNoteThatFailedWhilePlayingPlaysOnTheNextTap() {
        val players = mediaPlayers()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        openChat()
        waitFor { compose.onNodeWithContentDescription("Record voice note") }.performClick()
        waitFor { compose.onNodeWithContentDescription("Finish recording") }.performClick()
        // The review player fails while it plays; Play then builds a new one.
        waitFor { compose.onNodeWithContentDescription("Play") }.performClick()
        val failed = players.last()
        prepare(failed)
        assertTrue(failed.isPlaying)
        // An error while playing; afterwards the screen offers Play again.
        compose.runOnUiThread { shadowOf(failed).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
        waitFor { compose.onNodeWithContentDescription("Play") }.performClick()
        // Play builds a new player rather than reusing the failed one.
        assertTrue(players.last() !== failed)
        prepare(players.last())
        assertTrue(players.last().isPlaying)
    }

    @Test
    fun anAudioFilePausedWhileItPreparesDoesNotPlay() {
        val players = mediaPlayers()
        openChat()
        attach("Audio", Uri.fromFile(file("song.mp3", ByteArray(4_000) { it.toByte() })), ActivityResultContracts.GetContent::class.java)
        waitFor { compose.onNodeWithContentDescription("Play") }.performClick()
        // Pause comes before the player is prepared, so preparing it later must not start
        // playback.
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.waitForIdle()
        prepare(players.last())
        assertFalse(players.last().isPlaying)
        compose.onNodeWithContentDescription("Play").assertExists()
    }

    @Test
    fun documentIsSentAndOpens() {
        val doc = file("notes.pdf", "%PDF-1.4 notes".toByteArray())
        openChat()
        attach("Document", Uri.fromFile(doc), ActivityResultContracts.OpenDocument::class.java)
        waitFor { compose.onNodeWithText("notes.pdf") }
        compose.onNodeWithContentDescription("Send").performClick()
        sendQueueUntil { serverRows("message_documents?document_name=eq.notes.pdf").contains("document_url") }

        // A tap on the sent document opens it through an ACTION_VIEW intent.
        waitFor { compose.onNodeWithText("notes.pdf") }.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, opened.action)
        // The document is offered through a content URI of the app's FileProvider.
        assertTrue(opened.data.toString(), opened.data.toString().startsWith("content://com.evmevik.app.fileprovider/"))
    }

    @Test
    fun contactCardIsSentAndItsDetailOpens() {
        // Contact 7, which PhoneBook answers for.
        val contact = Uri.parse("content://com.android.contacts/contacts/7")
        Robolectric.setupContentProvider(PhoneBook::class.java, "com.android.contacts")
        openChat()
        attach("Contact", contact, ActivityResultContracts.PickContact::class.java)
        waitFor { compose.onNodeWithText("Ada Lovelace") }
        compose.onNodeWithContentDescription("Send").performClick()
        // The server's contact row carries the number that was read from PhoneBook.
        waitForServer("message_contacts?contact_name=eq.Ada Lovelace") { it.contains("+4915550001") }

        waitFor { compose.onNodeWithText("View Contact") }.performClick()
        // The detail looked the number up: it is not on Hala, so it offers an invite.
        waitFor { compose.onNodeWithText("Invite") }
    }

    /**
     * Alice's message of [count] [type]s, each stored in the stand-in's storage with its row in [table]; the phone takes
     * no automatic downloads of [kind] and hears of the rows through its realtime feed. Their URLs.
     */
    private fun aliceSendsMedia(kind: AutoDownloadPreference.MediaKind, type: String, table: String, count: Int): List<String> {
        // The same setup as the single-image test, for the given media kind.
        AutoDownloadPreference.setEnabled(app, AutoDownloadPreference.getCurrentConnectionType(app), kind, false)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        Robolectric.buildService(HalaForegroundService::class.java).create()
        for (channel in listOf("global-messages", "$type-inserts-diagnostic")) StandIn.await {
            SupabaseClient.client.realtime.subscriptions.values.any { it.topic.contains(channel) && it.status.value == RealtimeChannel.Status.SUBSCRIBED }
        }
        val id = aliceSays("", type = type)
        // Each item's row gets position i and a URL column named after type, for example video_url
        // for a video.
        return List(count) { i ->
            upload(alice, "chat-images/${UUID.randomUUID()}", ByteArray(5_000) { (it % 251).toByte() }).also { url ->
                StandIn.rest(alice, HttpMethod.Post, table, """{"message_id":"$id","${type}_url":"$url","position":$i,"size_bytes":5000}""")
            }
        }
    }

    /**
     * The state of each job by URL, or null where no job exists.
     */
    private fun jobStates(urls: List<String>) = runBlocking { urls.map { HalaDatabase.getInstance(app).downloadJobDao().getByMediaId(it)?.state } }

    @Test
    fun aGroupOfVideosIsDownloadedAndCancelledAsOne() {
        val urls = aliceSendsMedia(AutoDownloadPreference.MediaKind.VIDEO, "video", "message_videos", 2)
        openChat()
        waitFor { compose.onNodeWithText("Download all") }.performClick()
        // Download all queues both items at once.
        compose.waitUntil(20_000) { jobStates(urls) == listOf(DownloadState.QUEUED, DownloadState.QUEUED) }
        waitFor { compose.onNodeWithText("Cancel all") }.performClick()
        compose.waitUntil(20_000) { jobStates(urls) == listOf(DownloadState.NOT_DOWNLOADED, DownloadState.NOT_DOWNLOADED) }
        // Cancel all puts both jobs back to NOT_DOWNLOADED and cancels their unique work.
        assertTrue(urls.all { url -> WorkManager.getInstance(app).getWorkInfosForUniqueWork(url).get().all { it.state == WorkInfo.State.CANCELLED } })
    }

    @Test
    fun oneItemOfAnAlbumIsDownloadedFromTheViewersStrip() {
        val urls = aliceSendsMedia(AutoDownloadPreference.MediaKind.IMAGE, "image", "message_images", 2)
        openChat()
        waitFor { compose.onNodeWithContentDescription("Image 1") }.performClick()
        waitFor { compose.onNodeWithText("1 / 2") }
        compose.onNodeWithContentDescription("Download item 2").performClick()
        // Only the second URL's work is run, so the first job stays NOT_DOWNLOADED.
        workUntil(urls[1]) { jobStates(urls) == listOf(DownloadState.NOT_DOWNLOADED, DownloadState.DOWNLOADED) }
        // Item 1 still offers its own download.
        compose.onNodeWithContentDescription("Download item 1").assertExists()
    }

    /**
     * Counts the matching nodes and returns zero rather than failing when none match.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().size
}

/** The phone book a picked contact is read from: one contact with one number. */
class PhoneBook : android.content.ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        android.database.MatrixCursor(projection).apply {
            // Every requested column gets a value: the display name, 7 for _id and the number for
            // anything else. That gives one row per query, whatever the URI.
            addRow(projection!!.map { if (it == android.provider.ContactsContract.Contacts.DISPLAY_NAME) "Ada Lovelace" else if (it == "_id") "7" else "+4915550001" })
        }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The device's media store: what is saved into it lands in files, and reads back from them. */
class MediaStoreStandIn : android.content.ContentProvider() {
    /**
     * Counter that gives each inserted item its own URI.
     */
    private var next = 0
    private val dir get() = java.io.File(context!!.cacheDir, "media-store").apply { mkdirs() }
    override fun onCreate() = true
    /**
     * Nothing is stored at insert; the file appears when its URI is first opened for writing.
     */
    override fun insert(uri: Uri, values: android.content.ContentValues?): Uri = Uri.withAppendedPath(uri, "${++next}")
    /**
     * Each URI maps to a file in cacheDir/media-store named by its path with slashes turned into
     * underscores, for example /a/1 becomes _a_1.
     */
    override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor =
        android.os.ParcelFileDescriptor.open(java.io.File(dir, uri.path!!.replace('/', '_')), android.os.ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
    override fun getType(uri: Uri) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (java.io.File(dir, uri.path!!.replace('/', '_')).delete()) 1 else 0
    /**
     * Reports one row changed and stores nothing.
     */
    override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 1
}
