/*
 * Draws the call-based verification flow as a centred, scrollable column whose content depends
 * only on the current VerificationState. WaitingForCall, ConfirmingCall and CreatingSession show a
 * spinner above a status line. Error shows its message and a retry button that passes control back
 * through onTryAgain. Idle, CheckingExistingSession and SessionExpired draw nothing. A separate
 * helper copies an Error's debug text to the clipboard.
 */
package com.evmevik.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun VerificationScreen(
    state: VerificationState,
    onTryAgain: () -> Unit,
    modifier: Modifier = Modifier
) {
    val clipboardManager = LocalClipboardManager.current

    // Padding comes after verticalScroll, so the 24 dp inset lies inside the scrolling area and
    // moves with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The when covers every subclass of the sealed class, so adding a new state means adding a
        // branch here.
        when (state) {
            is VerificationState.WaitingForCall -> {
                // Each of the three in-progress states uses the same spinner, 16 dp gap and text;
                // only the message changes.
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Calling you now for verification.\nDon't answer. End the call.",
                    textAlign = TextAlign.Center
                )
            }

            is VerificationState.ConfirmingCall -> {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text(text = "Confirming...")
            }

            is VerificationState.CreatingSession -> {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text(text = "Setting up your account...")
            }

            is VerificationState.Success -> {
                Text(text = "Verified! Welcome to Hala.")
            }

            is VerificationState.Error -> {
                Text(
                    text = state.message,
                )
                Spacer(modifier = Modifier.height(16.dp))
                // The screen never changes state itself; a retry only happens through the caller's
                // onTryAgain.
                Button(onClick = onTryAgain) {
                    Text(text = "Try again")
                }
            }

            is VerificationState.Idle,
            is VerificationState.CheckingExistingSession,
            is VerificationState.SessionExpired -> Unit
        }
    }
}

internal fun copyDebugInfo(
    clipboardManager: ClipboardManager,
    state: VerificationState
) {
    // The caller must pass an Error, because any other state makes the cast throw
    // ClassCastException. A null debugInfo is copied as an empty string.
    clipboardManager.setText(
        AnnotatedString(
            (state as VerificationState.Error).debugInfo ?: ""
        )
    )
}
