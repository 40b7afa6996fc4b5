/*
 * Runs the app's remote repositories against StandIn's server. One test reads a signed-in user's
 * row back through a select and through the public-profile call. The other makes two document
 * uploads under the same name, where the second leaves the first file in place. The Ref.ObjectRef
 * holders carry the file name into uploadDocument and the public URL back out of it.
 */
package com.evmevik.app.data.remote

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.HalaApplication
import com.evmevik.app.StandIn
import com.evmevik.app.data.remote.db.UserRepository
import com.evmevik.app.data.remote.db.uploadDocument
import java.io.File
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The app's Supabase client against the stand-in server its setting points at.
@RunWith(RobolectricTestRunner::class)
class SupabaseServerTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()

    @Test
    fun userRowComesBackThroughSelectAndRpc() = runBlocking {
        // A random seven-digit tail gives each run its own number, so signing in creates a new
        // user.
        val phone = "+49151" + (1_000_000..9_999_999).random()
        val me = StandIn.signInApp(phone)

        // Both reads go by the user id that signInApp returned.
        assertEquals(me, UserRepository.getMyProfile(me)?.id)
        assertEquals(phone, UserRepository.getPublicProfile(me)?.phone)
        // Registered now: the check_phone_registered answer keeps a second call from inserting.
        assertTrue(UserRepository.ensureUserExists(me, phone))
    }

    @Test
    fun uploadIsPublicAndARetryKeepsTheFirstFile() = runBlocking {
        val file = File(app.cacheDir, "report.pdf").apply { writeText("first") }
        // The same holder goes to both calls, so the second upload uses whatever name the first
        // left in it.
        val name = Ref.ObjectRef<String>().apply { element = "report.pdf" }
        val publicUrl = Ref.ObjectRef<String?>()

        // The first call fills publicUrl; the file is then rewritten and uploaded again.
        uploadDocument(app, Uri.fromFile(file), name, "m1", publicUrl)
        file.writeText("second")
        uploadDocument(app, Uri.fromFile(file), name, "m1", publicUrl)

        // A plain fetch with no credentials shows that the file is public and still holds the
        // first content.
        assertArrayEquals("first".toByteArray(), URL(publicUrl.element).readBytes())
    }
}
