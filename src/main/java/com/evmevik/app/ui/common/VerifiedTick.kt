/*
 * Draws a small verified icon, tinted with the theme's primary colour, after a user's name
 * whenever ProfileCache's verified-id flow, collected as Compose state, contains that id; a change
 * to that set recomposes the call and shows or hides the icon.
 */
package com.evmevik.app.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evmevik.app.util.ProfileCache

/** The tick shown beside the name of [userId] when ProfileCache holds that user as verified. */
@Composable
fun VerifiedTick(userId: String?) {
    // A null id draws nothing, and the && short-circuit skips collecting the flow in that case.
    if (userId != null && userId in ProfileCache.verifiedIds.collectAsState().value) {
        Icon(Icons.Filled.Verified, contentDescription = "Verified", tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 4.dp).size(16.dp))
    }
}
