package com.evmevik.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.AnnouncementNote
import com.evmevik.app.util.UserSession
import io.github.jan.supabase.auth.auth
import java.io.File
import java.time.Duration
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The app from its launcher activity, against the stand-in server.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()
    private val prefs get() = app.getSharedPreferences("hala_prefs", Context.MODE_PRIVATE)
    private lateinit var scenario: ActivityScenario<MainActivity>

    // The Supabase client outlives a test: no session is left over from another one.
    @Before fun signedOut() = runBlocking { SupabaseClient.client.auth.clearSession() }

    @After fun close() {
        if (::scenario.isInitialized) scenario.close()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        StandIn.clearDatabase(app)
    }

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) {
        scenario = ActivityScenario.launch(intent)
    }

    private fun activity(): MainActivity { lateinit var a: MainActivity; scenario.onActivity { a = it }; return a }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String) = rule.waitUntil(20_000) { shown(text) }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Signed in on an earlier run, which also went through onboarding, Explore Hala and the announcement. */
    private fun signedInBefore(phone: String = "+4915100000042"): String {
        val me = StandIn.signInApp(phone)
        UserSession.setCachedUserId(app, me)
        prefs.edit().putBoolean("onboarding_permissions_done", true).putBoolean("explore_hala_shown", true).commit()
        AnnouncementNote.dismiss(app)
        return me
    }

    @Test
    fun startShowsTheSplashThenPhoneEntryWithTheCountryOfTheSim() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        rule.mainClock.autoAdvance = false
        launch()
        rule.onNodeWithText("Hala").assertExists()
        rule.mainClock.autoAdvance = true
        await("Verify my number")
        rule.onNodeWithText("Germany (+49)").assertExists()
    }

    @Test
    fun aCachedSessionGoesStraightToTheChatList() {
        signedInBefore()
        launch()
        rule.onNodeWithText("Chats").assertExists()
        assertFalse(shown("Verify my number"))
    }

    @Test
    fun onboardingStepsToDoneThenExploreHalaOnce() {
        signedInBefore()
        prefs.edit().remove("onboarding_permissions_done").remove("explore_hala_shown").commit()
        launch()
        await("Allow")
        click("Allow")
        await("One more step")
        click("Open Settings")
        val battery = shadowOf(activity()).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)
        shadowOf(activity()).receiveResult(battery, Activity.RESULT_CANCELED, null)
        await("Almost done")
        click("Done")
        assertTrue(prefs.getBoolean("onboarding_permissions_done", false))
        await("Explore Hala")
        click("Close")

        scenario.close()
        launch()
        await("Chats")
        assertFalse(shown("Explore Hala") || shown("Allow"))
    }

    @Test
    fun theRedactedCrashReportIsOfferedOnTheNextStart() {
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("no chat for +4915123456789"))
        launch()
        await("Send crash report")
        click("Send crash report")
        val chooser = shadowOf(activity()).nextStartedActivity
        val report = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report, "no chat for [phone redacted]" in report)
        assertFalse(File(app.filesDir, "last_crash.txt").exists())
        assertFalse(shown("Send crash report"))
    }

    @Test
    fun debugInfoShowsThePushLogAndResetsOnboarding() {
        signedInBefore()
        launch()
        await("Chats")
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
        assertFalse(prefs.getBoolean("onboarding_permissions_done", true))
    }
}
