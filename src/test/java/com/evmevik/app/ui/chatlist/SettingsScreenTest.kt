/*
 * Renders SettingsScreen under Robolectric and drives it by tapping text, checking that each
 * choice reaches the place the app reads it from: AutoDownloadPreference, ThemePreference, the
 * block and limit repositories, and started intents. The theme mode is held in Compose state and
 * written back from onThemeModeChange, so a theme pick repaints the screen as it would in the app.
 * The StandIn server runs once for the class, and tests sign in or create users on it as they need
 * them.
 */
package com.evmevik.app.ui.chatlist

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.HalaApplication
import com.evmevik.app.StandIn
import com.evmevik.app.data.remote.db.BlockRepository
import com.evmevik.app.data.remote.db.LimitRepository
import com.evmevik.app.ui.theme.HalaTheme
import com.evmevik.app.ui.theme.ThemeMode
import com.evmevik.app.ui.theme.ThemePreference
import com.evmevik.app.util.AutoDownloadPreference
import com.evmevik.app.util.AutoDownloadPreference.ConnectionType.MOBILE
import com.evmevik.app.util.AutoDownloadPreference.MediaKind.VIDEO
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The "Settings" tab and its pages.
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()

    /**
     * Starts from the stored theme mode and lets the screen change it, so HalaTheme follows each
     * pick.
     */
    private fun show() = rule.setContent {
        var mode by remember { mutableStateOf(ThemePreference.getThemeMode(app)) }
        HalaTheme(mode) { SettingsScreen(themeMode = mode, onThemeModeChange = { mode = it }, onShowDebugInfo = {}) }
    }

    /**
     * Fails unless exactly one node shows this text.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Waits up to ten seconds for text that only appears once asynchronous work, such as a server
     * load, has finished.
     */
    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun dataSettingsThemeAndInviteAreKept() {
        show()
        // Read before the toggle, so the check holds whichever default the preference starts with.
        val videosOnMobile = AutoDownloadPreference.isEnabled(app, MOBILE, VIDEO)
        click("Data")
        click("When using mobile data")
        click("Videos")
        click("Done")
        // One tap on Videos must flip the stored value.
        assertEquals(!videosOnMobile, AutoDownloadPreference.isEnabled(app, MOBILE, VIDEO))
        // Back out of the Data page before the Theme entry is tapped.
        rule.onNodeWithContentDescription("Back").performClick()

        click("Theme")
        click("Light")
        // The pick is stored, and Light is still on screen once the theme has switched.
        assertEquals(ThemeMode.LIGHT, ThemePreference.getThemeMode(app))
        rule.onNodeWithText("Light").assertExists()

        click("Invite friends")
        // Invite friends starts a chooser, so the share intent it offers is read from the
        // chooser's EXTRA_INTENT.
        val invite = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://invite.example/hala"))
    }

    @Test
    fun blockedAndLimitedContactsAreListedAndReleased() {
        // A random number gives this test a user of its own on the shared server, so no blocks or
        // limits from other tests can show up.
        val me = StandIn.signInApp("+49151" + (1_000_000..9_999_999).random())
        val bob = StandIn.otherUser("+4915200000001")
        val carol = StandIn.otherUser("+4915200000002")
        // Block and limit are written to the server before the screen is shown, so the lists must
        // load them rather than learn them from taps.
        runBlocking { BlockRepository.blockUser(me, bob.userId); LimitRepository.limitUser(me, carol.userId) }
        show()
        click("Privacy")
        click("Blocked contacts")
        // Blocked contacts are listed by phone number.
        await("+4915200000001")
        click("+4915200000001")
        click("Unblock")
        await("No blocked contacts")
        // Unblocking must clear the block on the server, not only drop it from the list.
        assertFalse(runBlocking { BlockRepository.isBlockedByMe(me, bob.userId) })

        // Back to the Privacy page, where Limited contacts is listed.
        rule.onNodeWithContentDescription("Back").performClick()
        click("Limited contacts")
        await("Unlimit")
        click("Unlimit")
        await("No limited contacts")
        assertFalse(runBlocking { LimitRepository.isLimitedByMe(me, carol.userId) })
    }

    @Test
    fun driveAccessShowsItsOutcomeWithoutGoogleSignIn() {
        show()
        click("Google Drive access")
        // With no Google sign-in available, the tap must still end in a visible outcome; the
        // failure text arrives asynchronously, so it is awaited.
        await("Google Drive access failed")
    }
}
