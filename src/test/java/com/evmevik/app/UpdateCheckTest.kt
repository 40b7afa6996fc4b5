/*
 * Checks how UpdateChecker classifies a release file against the installed versionCode of 1. The
 * file is published into the app-releases bucket on StandIn's server. The second test drives
 * UpdateRequiredScreen through a failed download, then a retried APK download, and on into the
 * package installer's intent. Each check call overwrites version.json, so every assertion sees
 * only the file written just before it. The server is started once for the class and stopped after
 * its last test.
 */
package com.evmevik.app

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.ui.UpdateRequiredScreen
import io.github.jan.supabase.storage.storage
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The update check against the release file on the stand-in server (the installed app is
// versionCode 1), and the hard block's download handed to the package installer.
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    companion object {
        /**
         * Runs before any test touches SupabaseClient, so every storage call and check in the
         * class reaches the running server.
         */
        @BeforeClass @JvmStatic fun start() = StandIn.start()
        @AfterClass @JvmStatic fun stop() = StandIn.stop()
    }

    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<HalaApplication>()

    /**
     * upsert = true lets the same name be written again, which check relies on when it replaces
     * version.json between assertions.
     */
    private fun publish(name: String, bytes: ByteArray) = runBlocking {
        SupabaseClient.client.storage.from("app-releases").upload(name, bytes) { upsert = true }
    }

    /**
     * forceUpdateAfter is left out of the JSON when null; otherwise it is written as the Instant's
     * ISO-8601 text. minimumVersionCode is always written.
     */
    private fun check(versionCode: Int, minimum: Int, forceAfter: Instant?): UpdateCheckResult {
        publish("version.json", """{"versionCode":$versionCode,"versionName":"$versionCode.0","apkUrl":"x",
            "minimumVersionCode":$minimum${forceAfter?.let { ",\"forceUpdateAfter\":\"$it\"" } ?: ""}}""".toByteArray())
        return runBlocking { UpdateChecker.checkForUpdateDetailed(app) }
    }

    @Test
    fun releaseFileGivesASoftUpdateAHardBlockOrNone() {
        // This call comes before this test publishes any version.json and still expects
        // NoUpdateNeeded.
        assertEquals(UpdateCheckResult.NoUpdateNeeded, runBlocking { UpdateChecker.checkForUpdateDetailed(app) })
        // Equal to the installed versionCode 1: nothing newer, so nothing to offer.
        assertEquals(UpdateCheckResult.NoUpdateNeeded, check(1, 1, null))
        // Newer, with minimum 1 still met by the installed build, so the update is only offered.
        assertTrue(check(2, 1, null) is UpdateCheckResult.SoftUpdateAvailable)
        // Below the minimum: soft until the deadline passes, then a hard block.
        assertTrue(check(3, 2, Instant.now().plusSeconds(3600)) is UpdateCheckResult.SoftUpdateAvailable)
        // Minimum 2 is above the installed 1 and the deadline passed a minute ago, so the check
        // blocks.
        val hard = check(3, 2, Instant.now().minusSeconds(60)) as UpdateCheckResult.HardBlockRequired
        // forceUpdateAfter is taken from the result itself, so only the fields written in the JSON
        // are compared.
        assertEquals(VersionInfo(3, "3.0", "x", minimumVersionCode = 2, forceUpdateAfter = hard.info.forceUpdateAfter), hard.info)
    }

    @Test
    fun hardBlockDownloadsTheUpdateAndStartsTheInstaller() {
        // Built on SupabaseClient.url so the download goes to the same server; nothing is stored
        // under this name yet, so the first attempt has to fail.
        val apkUrl = "${SupabaseClient.url}/storage/v1/object/public/app-releases/hala-3.apk"
        compose.setContent { UpdateRequiredScreen(VersionInfo(3, "3.0", apkUrl, minimumVersionCode = 2)) }
        // Both matchers together pick the clickable node carrying the label.
        compose.onNode(hasText("Update Hala") and hasClickAction()).performClick()
        // UpdateInstaller's downloadState is polled directly, so the failure is known before the
        // screen's Retry button is looked for.
        compose.waitUntil(10_000) { UpdateInstaller.downloadState.value is UpdateDownloadState.Failed }
        // Byte i is i truncated to a byte, so the content repeats every 256 bytes and the final
        // read-back compares all 200,000 of them.
        val apk = ByteArray(200_000) { it.toByte() }
        publish("hala-3.apk", apk)

        compose.onNodeWithText("Retry Update").performClick()
        // ReadyToInstall carries the versionCode 3 of the VersionInfo on screen.
        compose.waitUntil(10_000) { UpdateInstaller.downloadState.value == UpdateDownloadState.ReadyToInstall(3) }
        compose.onNodeWithText("Download complete. Follow the install prompt to finish updating.").assertExists()
        // Robolectric records started activities, so the installer intent can be checked without
        // an installer present.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over through the app's FileProvider authority with read permission
        // granted, and reading that URI back must give exactly the published bytes.
        assertEquals("com.evmevik.app.fileprovider", install.data!!.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }
}
