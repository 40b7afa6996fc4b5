/*
 * Hosts the settings tab as a small page stack held in page. The main list opens the privacy and
 * data pages, privacy opens the blocked and limited pages, and each page gets an onBack lambda
 * that sets page back to its parent. The main page also opens a theme dialog, which saves the
 * picked mode through ThemePreference before reporting it to the caller. It also starts the Google
 * Drive access flow and shows the outcome as that entry's subtitle; a consent step goes through an
 * activity-result launcher registered during composition.
 */
package com.evmevik.app.ui.chatlist

import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evmevik.app.backup.GoogleDriveAuth
import com.evmevik.app.ui.theme.ThemeMode
import com.evmevik.app.ui.theme.ThemePreference
import kotlinx.coroutines.launch

/**
 * MAIN is the root. PRIVACY and DATA go back to MAIN, and BLOCKED and LIMITED go back to PRIVACY.
 */
private enum class SettingsPage { MAIN, PRIVACY, BLOCKED, LIMITED, DATA }

/**
 * mapOf keeps insertion order, so the theme dialog lists Light, Dark and System default in this
 * order. The main page reads it with getValue, which throws for a mode with no entry, so every
 * ThemeMode passed in needs a label here.
 */
private val themeLabels = mapOf(ThemeMode.LIGHT to "Light", ThemeMode.DARK to "Dark", ThemeMode.SYSTEM to "System default")

/**
 * The "Settings" tab: Privacy (blocked and limited contacts), data settings, theme, invite, Google
 * Drive app-data access and the debug info. The chosen theme is stored in [ThemePreference] and
 * handed to [onThemeModeChange].
 */
@Composable
fun SettingsScreen(
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onShowDebugInfo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // May be null when no activity hosts the composition; the Drive entry then does nothing, and a
    // consent result counts as not granted.
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    var page by remember { mutableStateOf(SettingsPage.MAIN) }
    var choosingTheme by remember { mutableStateOf(false) }
    var driveMessage by remember { mutableStateOf<String?>(null) }
    // Registered during composition so the coroutine below can launch it later. Its result
    // replaces the consent message with granted or not granted, depending on whether a token could
    // be extracted.
    val consentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val token = activity?.let { GoogleDriveAuth.extractTokenFromConsentResult(it, result.data) }
        driveMessage = if (token != null) "Google Drive access granted" else "Google Drive access was not granted"
    }

    // Each subpage replaces the main column entirely. MAIN has no BackHandler here, so back on the
    // main page is not intercepted by this screen.
    Box(modifier.fillMaxSize()) { when (page) {
        SettingsPage.PRIVACY -> PrivacyScreen(
            onBack = { page = SettingsPage.MAIN },
            onOpenBlockedContacts = { page = SettingsPage.BLOCKED },
            onOpenLimitedContacts = { page = SettingsPage.LIMITED },
        )
        SettingsPage.BLOCKED -> BlockedContactsScreen(onBack = { page = SettingsPage.PRIVACY })
        SettingsPage.LIMITED -> LimitedContactsScreen(onBack = { page = SettingsPage.PRIVACY })
        SettingsPage.DATA -> DataSettingsScreen(onBack = { page = SettingsPage.MAIN })
        SettingsPage.MAIN -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Text("Settings", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
            HorizontalDivider()
            SettingsEntry("Privacy", "Blocked and limited contacts") { page = SettingsPage.PRIVACY }
            SettingsEntry("Data", "Media auto-download") { page = SettingsPage.DATA }
            // The subtitle shows the label of the current mode.
            SettingsEntry("Theme", themeLabels.getValue(themeMode)) { choosingTheme = true }
            SettingsEntry("Invite friends", null, InviteShareAction(context))
            // driveMessage starts null, so the entry has no subtitle until the first attempt;
            // after that it shows the latest outcome.
            SettingsEntry("Google Drive access", driveMessage) {
                // Without an activity the tap is ignored.
                val host = activity ?: return@SettingsEntry
                scope.launch {
                    // requestDriveAccess suspends, so it runs in the screen's scope. For
                    // NeedsConsent the consent screen is launched first, and the subtitle reads
                    // "needs your consent" until the launcher's result overwrites it.
                    driveMessage = when (val outcome = GoogleDriveAuth.requestDriveAccess(host)) {
                        is GoogleDriveAuth.AuthOutcome.Success -> "Google Drive access granted"
                        is GoogleDriveAuth.AuthOutcome.NeedsConsent -> {
                            consentLauncher.launch(IntentSenderRequest.Builder(outcome.intentSender).build())
                            "Google Drive access needs your consent"
                        }
                        // Failed is a single object, so it is matched by equality rather than with
                        // is.
                        GoogleDriveAuth.AuthOutcome.Failed -> "Google Drive access failed"
                    }
                }
            }
            SettingsEntry("Show debug info", null, onShowDebugInfo)
        }
    } }

    // Dismissing the dialog or pressing Cancel leaves the theme unchanged.
    if (choosingTheme) {
        AlertDialog(
            onDismissRequest = { choosingTheme = false },
            title = { Text("Theme") },
            text = {
                Column {
                    themeLabels.forEach { (mode, label) ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // Picking a row closes the dialog, saves the mode through
                                // ThemePreference and then tells the caller. The radio buttons
                                // follow the themeMode passed back in, not a local copy.
                                choosingTheme = false
                                ThemePreference.setThemeMode(context, mode)
                                onThemeModeChange(mode)
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null, so the row's clickable handles the tap and the
                            // radio only marks the mode that equals themeMode.
                            RadioButton(selected = mode == themeMode, onClick = null)
                            Text(label, Modifier.padding(12.dp))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { choosingTheme = false }) { Text("Cancel") } },
        )
    }
}

/**
 * The whole padded row is the click target. A null subtitle leaves out the second line instead of
 * drawing a blank one.
 */
@Composable
private fun SettingsEntry(title: String, subtitle: String?, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
