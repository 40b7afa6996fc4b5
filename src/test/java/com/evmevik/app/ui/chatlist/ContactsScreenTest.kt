/*
 * Checks the contact picker against the phone book served by ContactSyncTest.PhoneBook and a
 * server that StandIn starts once for the whole class. The test signs the app in, registers the
 * other users it needs, then renders ContactsScreen with a callback that records the chosen
 * contact. The database is cleared after every test so synced rows cannot carry over into the next
 * one.
 */
package com.evmevik.app.ui.chatlist

import android.Manifest
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.ContactSyncTest
import com.evmevik.app.HalaApplication
import com.evmevik.app.StandIn
import com.evmevik.app.ui.theme.HalaTheme
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// New chat: the contacts screen on the phone book synced with the stand-in server.
@RunWith(RobolectricTestRunner::class)
class ContactsScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()

    @After fun clear() = StandIn.clearDatabase(app)

    /**
     * Vertical offset of the one node showing this text, measured from the root's top;
     * fetchSemanticsNode fails if no node or several nodes show it.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun onHalaAndInviteSectionsFromTheSyncedPhoneBook() {
        // Registers the phone-book provider under the contacts authority, so the sync's
        // content-resolver queries reach it.
        Robolectric.setupContentProvider(ContactSyncTest.PhoneBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        // Granted up front, so no permission request stands between opening the screen and reading
        // the phone book.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        StandIn.signInApp("+4915100000099")
        // Alice has an account on the server, so she must list under On Hala; Carol has none, so
        // she must list under Invite to Hala.
        val alice = StandIn.otherUser("+4915123456789")
        // Set by the selection callback; stays null until a contact is tapped.
        var picked: Pair<String, String>? = null
        rule.setContent { HalaTheme { ContactsScreen(onContactSelected = { id, name -> picked = id to name }, onDismiss = {}) } }

        // Opening the screen syncs the phone book; Room then fills the two sections.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Carol").fetchSemanticsNodes().isNotEmpty() }
        // Tops of both headers and one contact under each; the list equals its sorted copy only
        // when each contact sits below its own header and the On Hala section comes first.
        val order = listOf("On Hala", "Alice", "Invite to Hala", "Carol").map { top(it) }
        assertEquals(order.sorted(), order)

        // Tapping Invite starts an SMS intent to that contact's number; the shadow records the
        // intent instead of launching anything.
        rule.onNodeWithText("Invite").performClick()
        assertEquals("smsto:+491605550101", shadowOf(rule.activity).nextStartedActivity.dataString)
        // Selecting a contact on Hala passes its server user id and display name to
        // onContactSelected.
        rule.onNodeWithText("Alice").performClick()
        assertEquals(alice.userId to "Alice", picked)
    }
}
