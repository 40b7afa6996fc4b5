/*
 * Shows a blocking screen that asks the user to update, driven by the shared download state held
 * by UpdateInstaller. The composable narrows that state to the version in the given info, then
 * picks the status text or progress bar and sets the button's label and enabled flag from the
 * narrowed state. Pressing the button passes the info's APK URL, version name and version code to
 * UpdateInstaller.downloadAndInstall, whose progress is reported back through that same state. A
 * support link opens an email app, with a toast as fallback.
 */
package com.evmevik.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evmevik.app.UpdateDownloadState
import com.evmevik.app.UpdateInstaller
import com.evmevik.app.VersionInfo

@Composable
fun UpdateRequiredScreen(info: VersionInfo) {
    val context = LocalContext.current
    // The raw state is read once per composition, and every later decision in this function uses
    // the narrowed copy below.
    val rawState = UpdateInstaller.downloadState.value
    // A download state that belongs to another version is treated as idle
    val downloadState: UpdateDownloadState = when (rawState) {
        is UpdateDownloadState.Downloading ->
            rawState.takeIf { it.versionCode == info.versionCode } ?: UpdateDownloadState.Idle
        is UpdateDownloadState.ReadyToInstall ->
            rawState.takeIf { it.versionCode == info.versionCode } ?: UpdateDownloadState.Idle
        is UpdateDownloadState.Failed ->
            rawState.takeIf { it.versionCode == info.versionCode } ?: UpdateDownloadState.Idle
        // Idle has no version code, so it passes through unchanged. Example of narrowing: a
        // Downloading state for version code 41 while info.versionCode is 42 becomes Idle, so this
        // screen shows the unsupported-version text and an enabled button.
        UpdateDownloadState.Idle -> rawState
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Update Hala",
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Each of the four branches replaces the message area, so only one status text is ever
        // shown at a time.
        when (downloadState) {
            is UpdateDownloadState.Downloading -> {
                Text(
                    text = "Downloading update... ${downloadState.percent}%",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Percent is an integer scale and the indicator takes a fraction, so 37 becomes
                // 0.37f.
                LinearProgressIndicator(
                    progress = { downloadState.percent / 100f },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            is UpdateDownloadState.ReadyToInstall -> {
                Text(
                    text = "Download complete. Follow the install prompt to finish updating.",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            is UpdateDownloadState.Failed -> {
                // The failure message is shown as given, in place of the default text.
                Text(
                    text = downloadState.message,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            UpdateDownloadState.Idle -> {
                Text(
                    text = "This version of Hala is no longer supported.\n\nPlease update to continue using Hala.",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
        Spacer(modifier = Modifier.height(32.dp))
        // The button is disabled only while downloading. In the ReadyToInstall and Failed states
        // it stays enabled, and pressing it calls downloadAndInstall again with the same
        // arguments.
        Button(
            onClick = {
                UpdateInstaller.downloadAndInstall(
                    context,
                    info.apkUrl,
                    info.versionName,
                    info.versionCode
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = downloadState !is UpdateDownloadState.Downloading
        ) {
            Text(
                if (downloadState is UpdateDownloadState.Failed) "Retry Update" else "Update Hala"
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = "Need help? Contact Support",
            modifier = Modifier.clickable {
                // With SENDTO and a bare mailto URI, only email apps should handle the intent, and
                // the recipient and subject are filled in through the extras.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:")
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                    putExtra(Intent.EXTRA_SUBJECT, "Hala Update Issue")
                }
                // startActivity throws when no app can handle the intent. The catch keeps the tap
                // from crashing the screen and shows the address in a toast instead.
                try {
                    context.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(
                        context,
                        "No email app found. Contact support@mail.example",
                        Toast.LENGTH_LONG
                    ).show()
                }
            },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
