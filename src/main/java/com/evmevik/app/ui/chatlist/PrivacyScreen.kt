/*
 * Renders a privacy settings page that holds no state of its own and hands every action to the
 * caller's lambdas, so the caller owns all navigation. A full-screen column stacks a header row, a
 * divider and two entry rows that are built the same way. Each entry row is an icon, a label and a
 * chevron, and tapping anywhere on the row calls its matching callback.
 */
package com.evmevik.app.ui.chatlist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Privacy settings destination.
 *
 * Shows a top bar with a back button and entries that open the blocked-contacts
 * and limited-contacts screens.
 */
@Composable
fun PrivacyScreen(
    onBack: () -> Unit,
    onOpenBlockedContacts: () -> Unit,
    onOpenLimitedContacts: () -> Unit,
) {
    // System back behaves like the top-bar back button.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // statusBarsPadding comes before padding(8.dp), so the header first clears the status bar
        // inset and then gets its own 8dp on all sides.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This uses the same onBack as the BackHandler, so the on-screen button and system
            // back always do the same thing.
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                )
            }
            Text(
                text = "Privacy",
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // The divider runs the full width and separates the header from the entries below it.
        HorizontalDivider()

        // Blocked contacts entry.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenBlockedContacts() }
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Row's clickable comes before padding(16.dp), so taps and the ripple cover the
            // padded edges too. The icon has no content description because the Text next to it
            // already gives the row its label.
            Icon(
                imageVector = Icons.Filled.PersonOff,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(16.dp))
            // weight(1f) gives the label all leftover width, which pushes the chevron to the end
            // edge. Without it, the chevron would sit right after the text.
            Text(
                text = "Blocked contacts",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The chevron only shows that the row leads to another screen, so screen readers skip
            // it.
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
            )
        }

        // Limited contacts entry.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenLimitedContacts() }
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This row copies the blocked-contacts row, so a layout change to one usually belongs
            // in both.
            Icon(
                imageVector = Icons.Filled.Block,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(16.dp))
            // The label takes the leftover width in the same way, so both chevrons line up at the
            // end edge.
            Text(
                text = "Limited contacts",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
            )
        }
    }
}
