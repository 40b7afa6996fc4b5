/*
 * Runs the app's download path end to end on Robolectric. Each test seeds Room with an image's
 * metadata and a NOT_DOWNLOADED job, enqueues it through DownloadQueueManager, releases
 * WorkManager's network constraint by hand, and polls until the work and the job row reach the
 * expected states. Work runs on real executors (PRESERVE_EXECUTORS), which is why every check
 * polls. A loopback HttpServer on a free port serves the bytes, with one route that stalls
 * mid-body so cancelling can be tested. MediaStore inserts get predictable row ids and their
 * output streams are captured, so the tests can compare the saved bytes and see partial files
 * deleted.
 */
package com.evmevik.app.util

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evmevik.app.data.local.DownloadJobEntity
import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.data.local.MediaType
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// An incoming image's download job worked off by DownloadQueueManager and DownloadWorker, the file
// served by a local HTTP server and saved through LocalMediaStorage into MediaStore.
@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use asks HalaDatabase.getInstance afresh.
     */
    private val jobs get() = HalaDatabase.getInstance(context).downloadJobDao()
    /**
     * 200,000 bytes in a repeating pattern whose values vary, so a truncated or shifted copy fails
     * the array comparison.
     */
    private val image = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Holds the slow route's handler until tearDown counts it down.
     */
    private val release = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Collects what the save writes to the first inserted MediaStore row.
     */
    private val saved = ByteArrayOutputStream()
    private lateinit var savedUri: Uri

    @Before
    fun setUp() {
        // The supabase client's session store needs the context the settings library's startup
        // initializer keeps; no startup provider runs here.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        DownloadQueueManager.init(context)
        // A cached pool, so a handler stalled on /slow.jpg does not hold up other requests to the
        // same server.
        server.executor = Executors.newCachedThreadPool()
        // Content-Length is the full image size, and use closes the body once it is written.
        server.createContext("/photo.jpg") { it.sendResponseHeaders(200, image.size.toLong()); it.responseBody.use { b -> b.write(image) } }
        // Sends a third of the file, then stalls until the test ends.
        server.createContext("/slow.jpg") {
            // The header promises all 200,000 bytes but only 65,536 are written, so the client
            // keeps waiting for the rest.
            it.sendResponseHeaders(200, image.size.toLong())
            it.responseBody.write(image, 0, 65_536)
            it.responseBody.flush()
            // Blocks this server thread until tearDown, which keeps the download in its
            // DOWNLOADING state.
            release.await()
            it.close()
        }
        server.start()
        // The MediaStore row the save inserts, and the bytes written to it.
        shadowOf(context.contentResolver).setNextDatabaseIdForInserts(0)
        savedUri = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1")
        // Bytes the save writes to that row land in saved.
        shadowOf(context.contentResolver).registerOutputStream(savedUri, saved)
    }

    @After
    fun tearDown() {
        // Releases a handler still stalled on /slow.jpg, so its pool thread does not stay blocked
        // after the test.
        release.countDown()
        server.stop(0)
    }

    /** The metadata and NOT_DOWNLOADED job the app keeps for a received image. */
    private fun incomingImage(name: String): String = runBlocking {
        // The URL serves as media id, job key and unique work name, as job() and work() show.
        val url = "http://127.0.0.1:${server.address.port}/$name"
        // Links the media id to its remote URL and to the full size the download expects.
        HalaDatabase.getInstance(context).mediaMetadataDao().upsert(MediaMetadataEntity(url, "msg-$url", MediaType.IMAGE,
            "image/jpeg", name, image.size.toLong(), remoteUrl = url, messageCreatedAt = 1L))
        // The job starts NOT_DOWNLOADED; only enqueue moves it to QUEUED.
        jobs.insertIfAbsent(DownloadJobEntity(url, DownloadState.NOT_DOWNLOADED, null, 0L, 0L, 0, 1L))
        url
    }

    /**
     * The !! fails the test at once if the row is missing.
     */
    private fun job(url: String) = runBlocking { jobs.getByMediaId(url)!! }

    /**
     * The newest WorkInfo under the URL's unique name; last() throws if nothing was ever enqueued.
     */
    private fun work(url: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(url).get().last()

    /** Lets the download's network constraint pass, as a connected phone would. */
    private fun connect(url: String) = WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work(url).id)

    /**
     * Polls up to 300 times, 50 ms apart, for about 15 seconds in all, and idles the main looper
     * each round so work posted to the main thread can run.
     */
    private fun await(what: String, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun incomingImageIsDownloadedAndSaved() {
        val url = incomingImage("photo.jpg")
        // enqueue alone must mark the job QUEUED while the constraint still holds the work back.
        runBlocking { DownloadQueueManager.enqueue(url) }
        assertEquals(DownloadState.QUEUED, job(url).state)

        connect(url)
        await("the work to succeed") { work(url).state == WorkInfo.State.SUCCEEDED }
        assertEquals(DownloadState.DOWNLOADED, job(url).state)
        // localPath is the MediaStore row the save inserted, not a file path.
        assertEquals(savedUri.toString(), job(url).localPath)
        assertArrayEquals(image, saved.toByteArray())
    }

    @Test
    fun cancelledDownloadStopsAndLeavesNoFile() {
        val url = incomingImage("slow.jpg")
        runBlocking { DownloadQueueManager.enqueue(url) }
        connect(url)
        // Progress is stored while the bytes come in.
        await("progress") { job(url).state == DownloadState.DOWNLOADING && job(url).progressBytes == 65_536L }

        DownloadQueueManager.cancel(url)
        // The worker deletes the partial file as it stops, which may come after the row is reset.
        await("cancelled") {
            // All three are polled together because the work state, the row reset and the file
            // deletion arrive in no fixed order.
            work(url).state == WorkInfo.State.CANCELLED && job(url).state == DownloadState.NOT_DOWNLOADED &&
                savedUri in shadowOf(context.contentResolver).deletedUris
        }
        // A cancelled job keeps no local path.
        assertEquals(null, job(url).localPath)
    }

    @Test
    fun failedDownloadSavesNothingAndRetrySucceeds() {
        // Nothing is served under this name yet: the server answers 404.
        val url = incomingImage("later.jpg")
        runBlocking { DownloadQueueManager.enqueue(url) }
        connect(url)
        // One run with the work ENQUEUED again means the first run ended in a retry, not in
        // failure.
        await("a retry") { work(url).runAttemptCount == 1 && work(url).state == WorkInfo.State.ENQUEUED }
        assertNotEquals(DownloadState.DOWNLOADED, job(url).state)
        // The MediaStore row the failed attempt had inserted was deleted.
        assertTrue(savedUri in shadowOf(context.contentResolver).deletedUris)

        // Registered only now, so the next attempt finds the file.
        server.createContext("/later.jpg") { it.sendResponseHeaders(200, image.size.toLong()); it.responseBody.use { b -> b.write(image) } }
        // The retry's save inserts a new row, and ids keep counting, so it becomes row 2.
        val next = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/2")
        val again = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(next, again)
        // retry puts the job back to QUEUED, and the new work has to pass its network constraint
        // again.
        runBlocking { DownloadQueueManager.retry(url) }
        assertEquals(DownloadState.QUEUED, job(url).state)
        connect(url)
        await("DOWNLOADED") { job(url).state == DownloadState.DOWNLOADED }
        assertEquals(next.toString(), job(url).localPath)
        assertArrayEquals(image, again.toByteArray())
    }
}
