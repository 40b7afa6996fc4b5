/*
 * Drives VerificationViewModel through sign-in by a call from the gateway. startVerification asks
 * the gateway to call, and StandIn's server reports the number the call will come from. The test
 * then plays that call through Robolectric's TelephonyManager shadow and a call-log provider the
 * app reads. settle advances the main looper in 100 ms steps, so the view model's coroutines make
 * progress while the test polls. Each test starts with the auth session cleared, the permissions
 * granted and a new CallLogProvider.
 */
package com.evmevik.app.ui.auth

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.HalaApplication
import com.evmevik.app.StandIn
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.auth.GatewayApi
import com.evmevik.app.util.UserSession
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Sign-in by reverse call against the stand-in gateway, the phone's part played through
// Robolectric's telephony shadow and a call log; staying signed in; sign-out.
@RunWith(RobolectricTestRunner::class)
class VerificationTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    /** The phone's call log, which the app reads the verification call's number from. */
    class CallLogProvider : ContentProvider() {
        /**
         * An in-memory SQLite table with the three columns the tests insert, made on first use.
         */
        private val db by lazy { SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE calls (number TEXT, date INTEGER, type INTEGER)") } }
        override fun onCreate() = true
        /**
         * The app's projection, selection and sort go straight to SQLite, so only number, date and
         * type exist to be read.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            db.query("calls", projection, selection, args, null, null, sort)
        /**
         * Returns the URI it was given rather than one for the new row; only incomingCall inserts.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = uri.also { db.insert("calls", null, values) }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()
    /**
     * A new number for each test instance, so each sign-in is for a new user.
     */
    private val phone = "+49151" + (1_000_000..9_999_999).random()

    @Before fun setUp() {
        // Removes any session left by an earlier test, so each view model starts signed out.
        runBlocking { SupabaseClient.client.auth.clearSession() }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE)
        // Registered again before every test, and each provider instance makes its own table, so
        // the log starts empty.
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    }

    /** Runs the main looper, where the view model's coroutines run, until [check] gives a value. */
    private fun <T> settle(check: () -> T?): T {
        // Gives up after 30 seconds of wall-clock time.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A Boolean false counts as no value, so settle<Boolean> waits for true; any other
            // non-null value is returned at once.
            check()?.takeIf { it != false }?.let { return it }
            // This is Kotlin's check, since the parameter takes no arguments; it throws
            // IllegalStateException once the deadline has passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The app started with no one signed in: the phone-entry state. */
    private fun signedOutModel() = VerificationViewModel(app).also { m -> settle<Boolean> { m.state == VerificationState.Idle } }

    /** The gateway's call: the phone rings, the call ends unanswered and lands in the call log. */
    private fun incomingCall(from: String) {
        // Call-state changes reach the app through this shadow of its TelephonyManager.
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Ringing, then a missed entry in the log, then idle: the order of an unanswered call.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, from)
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, from); put(CallLog.Calls.DATE, System.currentTimeMillis()); put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE)
        })
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
    }

    /**
     * Waits until the model ends in Success or any Error, and returns that state.
     */
    private fun finished(model: VerificationViewModel) = settle { model.state.takeIf { it == VerificationState.Success || it is VerificationState.Error } }

    @Test
    fun signInByTheGatewaysCall() {
        val model = signedOutModel()
        // A national number with its leading 0 and the country DE; the sign-in is expected to be
        // for the same +49 number.
        model.startVerification(app, "DE", "0" + phone.removePrefix("+49"))
        // Checked at once, without running the looper.
        assertEquals(VerificationState.WaitingForCall, model.state)
        // callerNumber stays null until the server holds this phone's verification; settle waits
        // for it, and the call then comes from that number.
        incomingCall(settle { StandIn.server.callerNumber(phone) })

        assertEquals(VerificationState.Success, finished(model))
        val user = SupabaseClient.client.auth.currentUserOrNull()!!
        // The auth user's phone is stored without the leading plus.
        assertEquals(phone.removePrefix("+"), user.phone)
        assertEquals(user.id, UserSession.getCachedUserId(app))
        val row = runBlocking { SupabaseClient.client.from("users").select { filter { eq("id", user.id) } }.data }
        // The users row has to contain the full international number; the row text is the failure
        // message.
        assertTrue(row, row.contains(phone))
    }

    @Test
    fun aCallFromAnotherNumberIsRefused() {
        val model = signedOutModel()
        model.startVerification(app, "DE", "0" + phone.removePrefix("+49"))
        settle { StandIn.server.callerNumber(phone) }
        // Any number other than the one the server reported.
        incomingCall("+4930123456789")

        assertEquals(VerificationState.Error("The calling number does not match"), finished(model))
        // A refused call leaves neither a session nor a cached user id.
        assertNull(SupabaseClient.client.auth.currentSessionOrNull())
        assertNull(UserSession.getCachedUserId(app))
    }

    @Test
    fun aSignInWhileTheGatewaysLineIsBusyIsQueuedAndLearnsTheCallerByPolling() {
        // Another phone's verification call is still ringing on the gateway's line.
        val other = runBlocking { GatewayApi.startVerification("+4930" + (1_000_000..9_999_999).random()) }
        val model = signedOutModel()
        model.startVerification(app, "DE", "0" + phone.removePrefix("+49"))
        settle { StandIn.server.queued(phone) }

        // That call ends, the gateway calls this phone, and another call lands in the log right after:
        // only the number the app polled for tells the verification call from it.
        runBlocking { GatewayApi.confirmVerification(other.session_token, other.expected_caller_number!!) }
        incomingCall(settle { StandIn.server.callerNumber(phone) })
        // The 5 ms pause gives the second log entry a later date, so the newest entry in the log
        // is not the verification call.
        Thread.sleep(5)
        incomingCall("+4930123456789")
        assertEquals(VerificationState.Success, finished(model))
    }

    @Test
    fun aBadNumberOrAGatewayFailureShowsTheErrorAndTryAgain() {
        val model = signedOutModel()
        // onTryAgain is wired to resetToIdle, which the click below checks.
        compose.setContent { VerificationScreen(model.state, onTryAgain = model::resetToIdle) }
        model.startVerification(app, "DE", "not a number")
        compose.onNodeWithText("That doesn't look like a valid phone number.").assertExists()
        compose.onNodeWithText("Try again").performClick()
        assertEquals(VerificationState.Idle, model.state)

        // With the server stopped the start fails; finally starts it again so later tests and the
        // class teardown find it running.
        StandIn.stop()
        try {
            model.startVerification(app, "DE", "0" + phone.removePrefix("+49"))
            assertEquals("Could not start verification. Please try again.", (finished(model) as VerificationState.Error).message)
        } finally {
            StandIn.start()
        }
        // A failed start caches no user.
        assertNull(UserSession.getCachedUserId(app))
    }

    @Test
    fun staysSignedInUntilSignOut() {
        // Signed in before the view model exists, as if the app were opened again with a saved
        // session.
        val userId = StandIn.signInApp(phone)
        val model = VerificationViewModel(app)
        assertEquals(userId, settle { UserSession.getCachedUserId(app) })
        // The model reports Success once the cached id is there.
        assertEquals(VerificationState.Success, model.state)
        // The next start opens the app at once.
        assertEquals(VerificationState.Success, VerificationViewModel(app).state)

        // Signs out: the session and the cached id go, and the model returns to Idle.
        model.forceReVerification(app)
        settle { model.state == VerificationState.Idle }
        assertNull(SupabaseClient.client.auth.currentSessionOrNull())
        assertNull(UserSession.getCachedUserId(app))
        // A new model now starts in Idle, as after a start with no one signed in.
        signedOutModel()
    }
}
