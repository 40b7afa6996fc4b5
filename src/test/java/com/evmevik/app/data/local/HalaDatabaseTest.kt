/*
 * Exercises the Room DAOs of HalaDatabase through the same getInstance the app uses: chat ordering
 * and the three-chat pin limit, per-chat message reads and read state, and a media download job's
 * states. Flow queries are read with first(), which takes the current result of the query. @Config
 * puts a plain Application in place, so the app's own Application class isn't created for these
 * tests.
 */
package com.evmevik.app.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.ui.chatlist.togglePinChat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The app's Room database, opened the way the app opens it, read back the way the chat list and
// the chat screen read it.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HalaDatabaseTest {

    /**
     * A getter rather than a stored value: each use goes through getInstance again.
     */
    private val db get() = HalaDatabase.getInstance(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun chatListAndChatReadBackWhatWasSaved() = runBlocking {
        val chats = db.chatDao()
        // Chat i gets day i + 1 in its timestamp, so a is the oldest and d the newest.
        for ((i, id) in listOf("a", "b", "c", "d").withIndex()) {
            chats.upsertChat(ChatEntity(id, "Chat $id", "hi", "2024-05-0${i + 1}T10:00:00Z",
                directRecipientUserId = "u$id", directRecipientPhone = null, lastMessageSenderId = "u$id"))
        }
        // The list comes back newest first.
        assertEquals(listOf("d", "c", "b", "a"), chats.observeAllChats().first().map { it.id })

        // Pinning stops at three chats.
        for (chat in chats.observeAllChats().first()) togglePinChat(chats, chat)
        // The list is read once before toggling, so togglePinChat runs on d, c, b and then a; the
        // first three are pinned and the fourth is refused.
        assertEquals(3, chats.getPinnedCount())
        assertFalse(chats.getChatById("a")!!.isPinned)

        val messages = db.messageDao()
        // Upserted out of time order; the reads below still return m1 before m2, ordered by their
        // timestamps.
        messages.upsertMessage(MessageEntity("m2", "d", "ud", "later", "text", "sent", "2024-05-04T10:01:00Z", null))
        messages.upsertMessage(MessageEntity("m1", "d", "ud", "first", "text", "sent", "2024-05-04T10:00:00Z", null))
        messages.upsertMessage(MessageEntity("m3", "d", "me", "mine", "text", "sent", "2024-05-04T10:02:00Z", null))
        assertEquals(listOf("m1", "m2", "m3"), messages.observeMessagesForChat("d").first().map { it.id })
        assertEquals("m3", messages.observeLatestMessageForChat("d").first()?.id)
        // Only messages from someone other than me count: m1 and m2 from ud, not m3.
        assertEquals(2, messages.observeUnreadCount("d", "me").first())
        // Undelivered likewise covers the other side's messages only, oldest first.
        assertEquals(listOf("m1", "m2"), messages.getUndeliveredMessagesForChat("d", "me").map { it.id })

        // Marks every incoming message in chat d as read, which brings the count to zero.
        messages.markAllAsReadLocally("d", "me")
        assertEquals(0, messages.observeUnreadCount("d", "me").first())
    }

    @Test
    fun downloadJobMovesThroughItsStates() = runBlocking {
        // The download job refers to this media row by its id img1; the row belongs to message m1.
        db.mediaMetadataDao().upsert(MediaMetadataEntity("img1", "m1", MediaType.IMAGE, "image/jpeg", null, 2048L,
            remoteUrl = "https://example.org/img1.jpg", messageCreatedAt = 1L))
        val jobs = db.downloadJobDao()
        // A new job starts at NOT_DOWNLOADED, with no local path and zero progress.
        jobs.insertIfAbsent(DownloadJobEntity("img1", DownloadState.NOT_DOWNLOADED, null, 0L, 0L, 0, 1L))

        // updateState returns the number of rows changed, 1 for an existing job.
        assertEquals(1, jobs.updateState("img1", DownloadState.QUEUED, null, 0L, 2048L, 0, 2L))
        // getNextJob picks a job in the given state; img1 is the only one here.
        assertEquals("img1", jobs.getNextJob(DownloadState.QUEUED)?.mediaId)
        jobs.updateState("img1", DownloadState.DOWNLOADING, null, 0L, 2048L, 0, 3L)
        // A progress update moves the byte counts and leaves the state as it was.
        jobs.updateProgress("img1", 1024L, 2048L, 4L)
        val running = jobs.observe("img1").first()!!
        assertEquals(DownloadState.DOWNLOADING, running.state)
        assertEquals(1024L, running.progressBytes)

        jobs.updateState("img1", DownloadState.DOWNLOADED, "/files/img1.jpg", 2048L, 2048L, 0, 5L)
        // A second insert for the same media keeps the finished job.
        jobs.insertIfAbsent(DownloadJobEntity("img1", DownloadState.NOT_DOWNLOADED, null, 0L, 0L, 0, 6L))
        // The existing row wins over the second insert, so the finished state and its path
        // survive.
        val done = jobs.getByMediaId("img1")!!
        assertEquals(DownloadState.DOWNLOADED, done.state)
        assertEquals("/files/img1.jpg", done.localPath)

        // The job goes with its media row.
        db.mediaMetadataDao().deleteAllForMessage("m1")
        // Once the media row is gone, getByMediaId returns null rather than an orphaned job.
        assertNull(jobs.getByMediaId("img1"))
    }
}
