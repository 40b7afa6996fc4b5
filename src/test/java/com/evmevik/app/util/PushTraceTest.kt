/*
 * Drives PushTrace against StubServer on port 54321. One message is begun with a delivery delay,
 * noted and finished, then flushed twice: the first flush must leave push_diagnostics empty, and
 * the second, after a session from the server is imported, must upload both lines and remove the
 * pending send file. The session is cleared and the server stopped in finally, so a failed
 * assertion leaves neither behind for other tests.
 */
package com.evmevik.app.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.stub.StubServer
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.postgrest.from
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Push diagnostics: the lines PushTrace records for a push message reach the server's
// push_diagnostics table on flush, against the stand-in server the app's setting points at.
@RunWith(RobolectricTestRunner::class)
class PushTraceTest {

    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun recordedPushReachesPushDiagnostics() = runBlocking {
        val server = StubServer.start(54321)
        try {
            // The 1_200 ms given here is read back as fcm_delay_ms on the finished row.
            PushTrace.begin(context, "msg-1", 1_200L)
            PushTrace.note("msg-1", "fetch_result", "ok")
            PushTrace.finish(context, "msg-1")

            // Signed out (the client may still hold an earlier test class's session), the batch waits on disk.
            SupabaseClient.client.auth.clearSession()
            PushTrace.flush(context)
            assertEquals(emptyList<PushDiagnosticRow>(), SupabaseClient.client.from("push_diagnostics").select().decodeList<PushDiagnosticRow>())

            val session = server.signIn("+15550100001")
            SupabaseClient.client.auth.awaitInitialization()
            SupabaseClient.client.auth.importSession(UserSession(session.accessToken, session.refreshToken,
                expiresIn = 3600, tokenType = "bearer", user = null))
            PushTrace.flush(context)

            val rows = SupabaseClient.client.from("push_diagnostics").select().decodeList<PushDiagnosticRow>()
            // Rows come back in the order they were recorded: begin gave the started row and
            // finish gave the finished one, which carries the noted fetch_result.
            assertEquals(listOf("started", "finished"), rows.map { it.stage })
            assertEquals(listOf(null, "ok"), rows.map { it.fetch_result })
            assertEquals(1_200L, rows.last().fcm_delay_ms)
            assertEquals(35, rows.last().android_sdk)
            // Once the upload succeeds, the in-flight batch file is gone.
            assertFalse(File(context.filesDir, "push_trace_sending.jsonl").exists())
        } finally {
            SupabaseClient.client.auth.clearSession()
            server.stop()
        }
    }
}
