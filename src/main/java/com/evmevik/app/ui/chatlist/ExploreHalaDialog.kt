/*
 * Shows a dismissable dialog that presents the app's features. Its title row pairs a circular mark
 * in the primary colour with a heading, and its body has one icon-and-text row for each entry of a
 * fixed list. A Close button ends the dialog. Tapping Close and any dismiss request, such as a
 * back press or a tap outside, both call the same onDismiss. The caller therefore owns the
 * visibility state and must stop composing the dialog when it is called.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The list is built once when the file loads and is rendered in order, so an entry's position here
 * is its position in the dialog. Adding or removing an entry changes the rows without any layout
 * change.
 */
private val exploreFeatures = listOf(
    ExploreFeature(
        icon = Icons.AutoMirrored.Filled.Chat,
        title = "Chat",
        description = "Message friends and family while using less mobile data.",
    ),
    ExploreFeature(
        icon = Icons.AutoMirrored.Filled.Forward,
        title = "Forward",
        description = "Share a message with up to 1,000 people at once, completely free.",
    ),
    ExploreFeature(
        icon = Icons.Filled.Storefront,
        title = "Business",
        description = "List your business in our directory so others can discover it.",
    ),
    ExploreFeature(
        icon = Icons.Filled.ShoppingCart,
        title = "Buy and Sell",
        description = "Browse and trade products directly within the app.",
    ),
    ExploreFeature(
        icon = Icons.Filled.Shield,
        title = "Limit Feature",
        description = "Restrict what a contact can forward or send you, without blocking them.",
    ),
    ExploreFeature(
        icon = Icons.Filled.Groups,
        title = "Stay Connected",
        description = "No bans. Your connections stay active, without disruption.",
    ),
)

@Composable
fun ExploreHalaDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The caller's 40dp size and circle shape turn the mark into a 40dp filled disc.
                HalaAppMark(
                    modifier = Modifier.size(40.dp),
                    shape = CircleShape,
                )
                Text(
                    text = "Explore Hala",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each feature becomes one row, with 12dp between rows from the enclosing Column,
                // so the six entries give six rows.
                exploreFeatures.forEach { feature ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // A null description keeps screen readers from announcing the icon; the
                        // feature title beside it carries the meaning.
                        Icon(
                            imageVector = feature.icon,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                        // Weight 1f gives the text the width left after the 32dp icon and the 16dp
                        // gap. Long descriptions therefore wrap inside the dialog instead of being
                        // measured at full length.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = feature.title,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                text = feature.description,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
    )
}

/** The app's mark: a plain placeholder, one solid shape in the theme's primary colour. */
@Composable
private fun HalaAppMark(modifier: Modifier, shape: Shape) {
    // The Box has no children, so its size comes only from the passed modifier; a caller that sets
    // no size gets an invisible mark of zero size.
    Box(modifier.background(MaterialTheme.colorScheme.primary, shape))
}
