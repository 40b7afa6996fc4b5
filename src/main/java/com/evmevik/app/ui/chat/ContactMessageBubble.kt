/*
 * Draws a fixed-width card for a shared contact that reacts to taps and long presses. It shows a
 * person icon, the name, a subtitle built from the phone data and a "View Contact" label. The
 * phone data is read as a JSON array. One entry shows its "number" field, several entries show a
 * count, and empty or unreadable data falls back to the raw string.
 */
package com.evmevik.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONArray

@Composable
fun ContactMessageBubble(
    contactName: String?,
    phoneNumber: String?,
    onClick: () -> Unit = {},
    onLongPress: () -> Unit = {},
) {
    // The clip comes before the background and click handling, so the fill and ripple follow the
    // rounded corners, and padding comes last so it insets only the content.
    Row(
        modifier = Modifier
            .width(240.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Filled.Person, contentDescription = "Contact")
        }
        Spacer(Modifier.width(8.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val safeName = contactName ?: "Contact"
            Text(text = safeName, style = MaterialTheme.typography.titleMedium)

            // A null phoneNumber counts as an empty array, and any parse error gives 0, so text
            // that is not JSON reaches the raw-string branch.
            val phonesCount = try {
                JSONArray(phoneNumber ?: "[]").length()
            } catch (_: Exception) {
                0
            }

            val subtitle = when {
                phonesCount == 1 -> {
                    try {
                        // For example, [{"number":"123"}] shows 123; if the single entry is not an
                        // object or lacks "number", the whole raw string is shown instead.
                        JSONArray(phoneNumber).getJSONObject(0).getString("number")
                    } catch (_: Exception) {
                        phoneNumber ?: ""
                    }
                }
                // Two or more entries show only a count, such as "2 phone numbers".
                phonesCount > 1 -> {
                    "$phonesCount phone numbers"
                }
                else -> {
                    // Reached for an empty array, null input or text that does not parse as an
                    // array; null gives an empty subtitle.
                    phoneNumber ?: ""
                }
            }
            Text(text = subtitle, style = MaterialTheme.typography.bodySmall)
            Text("View Contact", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}
