/*
 * Drives MainActivity end to end under Robolectric: ActivityScenario launches it, and an empty
 * compose rule reads whatever Compose tree it shows, while StandIn's StubServer answers the app's
 * Supabase calls. The server starts once per class. Each test first clears the Supabase session
 * and the shared view model factory. Afterwards it closes the activity, idles the main looper,
 * empties the Room database and resets the server, so no state carries into the next test. A test
 * seeds state through shared preferences, UserSession, Room rows and server REST calls, then
 * launches and polls for texts with waitUntil.
 */
package com.evmevik.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.evmevik.app.data.local.ChatEntity
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.ui.auth.VerificationTest
import com.evmevik.app.util.AnnouncementNote
import com.evmevik.app.util.UserSession
import com.google.firebase.messaging.FirebaseMessaging
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import io.ktor.http.HttpMethod
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.util.ReflectionHelpers

// The app from its launcher activity, against the stand-in server.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * One server serves every test of the class; per-test leftovers are removed by resetting it in
     * close, not by restarting it.
     */
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    /**
     * An empty rule starts no activity of its own; it finds the composition of whatever activity
     * the scenario launched.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()
    /**
     * A getter, so each use reads the app's preferences file under the name the tests seed and
     * check flags in.
     */
    private val prefs get() = app.getSharedPreferences("hala_prefs", Context.MODE_PRIVATE)
    /**
     * Set by launch; close closes it only if the test got that far.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    // The Supabase client and the view models' factory (with its application) outlive a test:
    // neither a session nor an earlier test's application is left over.
    @Before fun fresh() {
        runBlocking { SupabaseClient.client.auth.clearSession() }
        // The field is private and static, so reflection is needed; once it is null, the factory
        // is built again on next use, bound to this test's application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    @After fun close() {
        if (::scenario.isInitialized) scenario.close()
        // Lets work the closed activity posted to the main thread run now, before the tables are
        // emptied, instead of writing rows during the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        StandIn.clearDatabase(app)
        StandIn.server.reset()
    }

    /**
     * The default is the manifest's launcher intent, and the `!!` fails the test if there is none;
     * the share and notification tests pass their own intent.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) {
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * onActivity runs the block on the main thread with the current activity, and the lateinit
     * local carries that reference out.
     */
    private fun activity(): MainActivity { lateinit var a: MainActivity; scenario.onActivity { a = it }; return a }

    /**
     * Fetching all matches does not fail when nothing matches, unlike assertExists, so it works
     * inside waitUntil conditions and in assertFalse.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil rechecks while the UI settles and throws after 20 000 ms without a match.
     */
    private fun await(text: String) = rule.waitUntil(20_000) { shown(text) }

    /**
     * onNodeWithText expects exactly one match, so a text shown twice fails the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Signed in on an earlier run, which also went through onboarding, Explore Hala and the announcement. */
    private fun signedInBefore() {
        // signInApp leaves a live session and returns its user id, which is cached as a finished
        // verification would leave it.
        UserSession.setCachedUserId(app, StandIn.signInApp("+4915100000042"))
        // commit, not apply, writes synchronously, so the flags are stored before the activity
        // starts.
        prefs.edit().putBoolean("onboarding_permissions_done", true).putBoolean("explore_hala_shown", true).commit()
        AnnouncementNote.dismiss(app)
    }

    @Test
    fun startShowsTheSplashThenPhoneEntryWithTheCountryOfTheSim() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        // With the compose clock held still the splash stays on screen for the check; turning it
        // back on lets it advance to phone entry.
        rule.mainClock.autoAdvance = false
        launch()
        rule.onNodeWithText("Hala").assertExists()
        rule.mainClock.autoAdvance = true
        await("Verify my number")
        rule.onNodeWithText("Germany (+49)").assertExists()
    }

    @Test
    fun aCachedSessionGoesStraightToTheChatListAndALostOneToReVerification() {
        signedInBefore()
        launch()
        // Checked without waiting: the chat list must be the first screen, with no detour through
        // verification.
        rule.onNodeWithText("Chats").assertExists()
        assertFalse(shown("Verify my number"))

        // The next start finds the user's id but no session it could recover.
        scenario.close()
        // Only the auth session is dropped while the cached id stays; assertNull then expects the
        // app to forget that id as well.
        runBlocking { SupabaseClient.client.auth.clearSession() }
        launch()
        await("Verify my number")
        assertNull(UserSession.getCachedUserId(app))
    }

    @Test
    fun signInFromPhoneEntryWithTheCountryPicked() {
        // VerificationTest's CallLogProvider takes the call log authority, so the test's insert
        // and the app's queries go to the same rows.
        Robolectric.setupContentProvider(VerificationTest.CallLogProvider::class.java, CallLog.AUTHORITY)
        launch()
        await("Verify my number")
        // The picker starts on United States (+1); clicking it opens the list, where Austria may
        // be below the visible part and is scrolled to first.
        rule.onNodeWithText("United States (+1)").performClick()
        rule.onNodeWithText("Austria (+43)").performScrollTo().performClick()
        // The number field is the only node with a set-text action.
        rule.onNode(hasSetTextAction()).performTextInput("0664 1234567")
        click("Verify my number")
        // The call permissions are asked for first; the user allows them.
        val asked = shadowOf(activity()).lastRequestedPermission
        // Compared as lists, so both the set and the order of the requested permissions are
        // checked.
        assertEquals(listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Granting alone does not notify the activity; the result is delivered by hand with the
        // same request code and two granted results.
        scenario.onActivity { it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED }) }
        await("Calling you now for verification.\nDon't answer. End the call.")

        // The gateway calls the number with Austria's code; the call ends unanswered in the log.
        val caller = StandIn.await { StandIn.server.callerNumber("+436641234567") }
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Ringing, then a missed entry in the call log, then idle: the trace an unanswered call
        // leaves.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, caller)
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, caller); put(CallLog.Calls.DATE, System.currentTimeMillis()); put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE)
        })
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // Onboarding's "Allow" shows only after sign-in, and the cached id must then equal the
        // session user's id.
        await("Allow")
        assertEquals(SupabaseClient.client.auth.currentUserOrNull()!!.id, UserSession.getCachedUserId(app))
    }

    @Test
    fun anUpdateIsOfferedAndABlockingOneIsAllThatShows() {
        signedInBefore()
        // upsert lets the second publish overwrite the first version.json in the app-releases
        // bucket.
        fun publish(json: String) = runBlocking {
            SupabaseClient.client.storage.from("app-releases").upload("version.json", json.toByteArray()) { upsert = true }
        }
        // With no minimumVersionCode the offer can be dismissed: after Later the chat list stays.
        publish("""{"versionCode":2,"versionName":"2.0","apkUrl":"x","releaseNotes":"Faster chats"}""")
        launch()
        await("Update available")
        // The dialog body is "Hala " plus versionName, a blank line, then releaseNotes.
        rule.onNodeWithText("Hala 2.0\n\nFaster chats").assertExists()
        click("Later")
        assertFalse(shown("Update available"))
        rule.onNodeWithText("Chats").assertExists()

        scenario.close()
        // A minimumVersionCode and a forceUpdateAfter time already past are expected to block:
        // neither the chat list nor the dismissible offer may show.
        publish("""{"versionCode":3,"versionName":"3.0","apkUrl":"x","minimumVersionCode":2,"forceUpdateAfter":"2020-01-01T00:00:00Z"}""")
        launch()
        await("Update Hala")
        assertFalse(shown("Chats") || shown("Update available"))
    }

    @Test
    fun onboardingStepsToDoneThenExploreHalaOnce() {
        signedInBefore()
        // Removing both flags replays onboarding for a user who is still signed in.
        prefs.edit().remove("onboarding_permissions_done").remove("explore_hala_shown").commit()
        launch()
        await("Allow")
        click("Allow")
        await("One more step")
        click("Open Settings")
        // The intent is taken off Robolectric's queue; it must ask to exempt this package from
        // battery optimization.
        val battery = shadowOf(activity()).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)
        // Even a cancelled result must move onboarding on to its last step.
        shadowOf(activity()).receiveResult(battery, Activity.RESULT_CANCELED, null)
        await("Almost done")
        click("Done")
        // Done must store the flag before Explore Hala shows.
        assertTrue(prefs.getBoolean("onboarding_permissions_done", false))
        await("Explore Hala")
        click("Close")

        scenario.close()
        launch()
        await("Chats")
        // On the next start neither onboarding nor Explore Hala may return.
        assertFalse(shown("Explore Hala") || shown("Allow"))
    }

    @Test
    fun theRedactedCrashReportIsOfferedOnTheNextStart() {
        // Calls the installed default handler directly, so nothing is thrown on the test thread;
        // the message carries a phone number.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("no chat for +4915123456789"))
        launch()
        await("Send crash report")
        click("Send crash report")
        val chooser = shadowOf(activity()).nextStartedActivity
        // The report goes through a chooser: EXTRA_INTENT holds the inner send intent, whose
        // EXTRA_TEXT is the report.
        val report = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The report is the assertion message, so a failure shows what the text was.
        assertTrue(report, "no chat for [phone redacted]" in report)
        // Once sent, the stored crash file is gone and the offer is not shown again.
        assertFalse(File(app.filesDir, "last_crash.txt").exists())
        assertFalse(shown("Send crash report"))
    }

    @Test
    fun thePushTokenIsRegisteredForTheSignedInUser() {
        signedInBefore()
        launch()
        await("Chats")
        val me = UserSession.getCachedUserId(app)!!
        // Task.getResult throws if the token task has not completed yet.
        val token = FirebaseMessaging.getInstance().token.result
        StandIn.await {
            // data is the raw JSON text of the rows, so contains finds the token anywhere in it.
            SupabaseClient.client.from("device_tokens").select { filter { eq("user_id", me) } }.data.contains(token)
        }
    }

    @Test
    fun debugInfoShowsThePushLogAndResetsOnboarding() {
        signedInBefore()
        launch()
        await("Chats")
        // Written after start, so the log screen reads it only when opened.
        File(app.filesDir, "fcm_debug_log.txt").writeText("token refreshed")
        click("Settings")
        await("Show debug info")
        // The last entry of the page, below the fold.
        rule.onNodeWithText("Show debug info").performScrollTo().performClick()
        await("Debug info")
        click("View FCM log")
        await("token refreshed")
        click("Reset onboarding")
        await("Allow")
        // The default is true, so this holds only if reset stores false, not if it just removes
        // the key.
        assertFalse(prefs.getBoolean("onboarding_permissions_done", true))
    }

    /** Signed in before, with Alice, a Hala user, in the phone's contacts (the share targets' list). */
    private fun signedInWithAliceInContacts() {
        // ContactSyncTest's PhoneBook takes the contacts authority and supplies the phone's
        // contact list.
        Robolectric.setupContentProvider(ContactSyncTest.PhoneBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        signedInBefore()
        // The contact also needs a server account with a users row to count as a Hala user.
        StandIn.otherUser("+4915123456789")
    }

    @Test
    fun aSharedTextGoesToTheChatOfTheContactPicked() {
        signedInWithAliceInContacts()
        // setPackage resolves the share to this app without a chooser.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this").setPackage(app.packageName))
        await("Alice")
        click("Alice")
        await("Look at this")
        // Once the text has reached the chat, the activity no longer holds it.
        assertNull(activity().pendingShareText)
        assertTrue(CurrentChatTracker.currentOpenChatId != null)
    }

    @Test
    fun aVerifiedUsersNameCarriesTheTickInTheListAndInTheChat() {
        signedInBefore()
        val vera = StandIn.otherUser("+4915133333333")
        val ulf = StandIn.otherUser("+4915144444444")
        // The user patches their own row, filtered by id, to set is_verified.
        StandIn.rest(vera, HttpMethod.Patch, "users?id=eq.${vera.userId}", """{"is_verified":true}""")
        runBlocking {
            // Chats seeded straight into Room appear in the list without a sync; each has one of
            // the two users as direct recipient and last sender.
            for ((who, name) in listOf(vera to "Vera", ulf to "Ulf")) HalaDatabase.getInstance(app).chatDao().upsertChat(ChatEntity("chat-$name", name, "hi",
                "2024-01-09T10:00:00.000Z", directRecipientUserId = who.userId, directRecipientPhone = null, lastMessageSenderId = who.userId))
        }
        // A match needs the name and the Verified description on the same merged node.
        fun ticked(name: String) = rule.onAllNodes(hasText(name) and hasContentDescription("Verified")).fetchSemanticsNodes().isNotEmpty()
        launch()
        rule.waitUntil(20_000) { ticked("Vera") }
        assertFalse(ticked("Ulf"))
        click("Vera")
        // Inside the chat exactly one tick may show.
        rule.waitUntil(20_000) { !shown("Chats") && rule.onAllNodes(hasContentDescription("Verified")).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun imagesSharedToANewContactLeaveItsChatInTheList() {
        signedInWithAliceInContacts()
        // 100 bytes counting 0 to 99; only a file URI for the share is needed.
        val photo = File(app.cacheDir, "cat.jpg").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        launch(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").setPackage(app.packageName)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(photo))))
        await("Alice")
        // The contact is picked only after the activity has taken the URIs from the intent.
        rule.waitUntil(20_000) { activity().pendingShareImageUris != null }
        click("Alice")
        await("Add a caption")
        rule.onNodeWithContentDescription("Send").performClick()
        val messages = HalaDatabase.getInstance(app).messageDao()
        // The chat opened by the pick is new; the first emission of its messages Flow is read
        // again on each check until the sent image is stored.
        rule.waitUntil(20_000) { runBlocking { messages.observeMessagesForChat(CurrentChatTracker.currentOpenChatId!!).first() }.isNotEmpty() }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back in the list, the new chat must show with "Photo" as its preview.
        await("Photo")
    }

    @Test
    fun aNotificationTapOpensItsChatAtStartAndWhileRunning() {
        // The helper needs this permission to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedInBefore()
        val bob = StandIn.otherUser("+4915122222222")
        runBlocking {
            val db = HalaDatabase.getInstance(app)
            db.chatDao().upsertChat(ChatEntity("chat-bob", "Bob", "hi", "2024-01-09T10:00:00.000Z",
                directRecipientUserId = bob.userId, directRecipientPhone = null, lastMessageSenderId = bob.userId))
            db.messageDao().upsertMessage(MessageEntity("m1", "chat-bob", bob.userId, "hi", "text", "delivered", "2024-01-09T10:00:00.000Z", null))
            NotificationHelper.refreshNotificationForChat(app, "chat-bob", bob.userId)
        }
        // single() fails unless exactly one notification is active.
        val notification = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.single().notification
        // savedIntent is the intent inside the PendingIntent; it is reused for the cold start and
        // for the running activity.
        val tap = shadowOf(notification.contentIntent).savedIntent

        launch(tap)
        rule.waitUntil(20_000) { !shown("Chats") && CurrentChatTracker.currentOpenChatId == "chat-bob" }
        // Open and read: its notification is gone.
        rule.waitUntil(20_000) { app.getSystemService(NotificationManager::class.java)!!.activeNotifications.isEmpty() }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(20_000) { shown("Chats") && CurrentChatTracker.currentOpenChatId == null }

        // Delivers the same tap to the running activity through onNewIntent, the second path under
        // test.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
        rule.waitUntil(20_000) { !shown("Chats") && CurrentChatTracker.currentOpenChatId == "chat-bob" }
    }
}
