/*
 * Loads the signed-in user's profile into BusinessScreen, edits it and checks the row saved on
 * StandIn's server. The Instagram link is written through UserRepository before the screen opens,
 * so its appearance on screen shows the screen loaded the server row. After Save, the row must
 * hold the new website and still keep the earlier Instagram link.
 */
package com.evmevik.app.ui.business

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evmevik.app.StandIn
import com.evmevik.app.data.remote.db.UserRepository
import com.evmevik.app.ui.theme.HalaTheme
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The "Business" tab on the user's row of the stand-in server.
@RunWith(RobolectricTestRunner::class)
class BusinessScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Passes once any node shows the text, within ten seconds, because loading and saving finish
     * off the test thread.
     */
    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun businessFieldsAreLoadedEditedAndSaved() {
        val me = StandIn.signInApp("+49151" + (1_000_000..9_999_999).random())
        // Copies the whole profile, so only instagram_url changes.
        runBlocking { UserRepository.saveMyProfile(me, UserRepository.getMyProfile(me)!!.copy(instagram_url = "https://instagram.example/shop")) }
        rule.setContent { HalaTheme { BusinessScreen() } }
        await("https://instagram.example/shop")

        rule.onNodeWithText("Edit").performClick()
        // The text goes into the first editable field; the assertion below shows that it ends up
        // as the website.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("https://shop.example")
        rule.onNodeWithText("Save").performClick()
        await("Saved")

        val saved = runBlocking { UserRepository.getMyProfile(me)!! }
        // Comparing a pair checks both fields in one assertion: the edit must not clear the field
        // it didn't touch.
        assertEquals("https://shop.example" to "https://instagram.example/shop", saved.website to saved.instagram_url)
        rule.onNodeWithText("https://shop.example").assertExists()
    }
}
