package com.evmevik.app.ui.business

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.UserProfileRow
import com.evmevik.app.data.remote.db.UserRepository
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

/** The business fields of the user's profile, in the order they are shown. */
private val businessFields = listOf(
    "Website" to UserProfileRow::website,
    "Business email" to UserProfileRow::business_email,
    "Business directory link" to UserProfileRow::business_directory_link,
    "Instagram" to UserProfileRow::instagram_url,
    "TikTok" to UserProfileRow::tiktok_url,
    "YouTube" to UserProfileRow::youtube_url,
    "Facebook" to UserProfileRow::facebook_url,
)

/** [values] in the order of [businessFields]; a blank one is saved as not set. */
private fun UserProfileRow.withBusinessFields(values: List<String>): UserProfileRow {
    val v = values.map { it.trim().ifBlank { null } }
    return copy(website = v[0], business_email = v[1], business_directory_link = v[2], instagram_url = v[3],
        tiktok_url = v[4], youtube_url = v[5], facebook_url = v[6])
}

/**
 * The "Business" tab: the business fields of the user's own profile (`users` row), shown and, after
 * "Edit", changed and saved; the back arrow leaves the form without saving.
 */
@Composable
fun BusinessScreen(modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    var profile by remember { mutableStateOf<UserProfileRow?>(null) }
    var loading by remember { mutableStateOf(true) }
    var editing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val values = remember { mutableStateListOf<String>() }

    LaunchedEffect(Unit) {
        profile = SupabaseClient.client.auth.currentUserOrNull()?.id?.let { UserRepository.getMyProfile(it) }
        loading = false
    }

    BackHandler(enabled = editing) { editing = false }

    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (editing) IconButton(onClick = { editing = false }, content = backIcon)
            Text("Business", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f).padding(8.dp))
            val current = profile
            if (current != null && !editing) {
                TextButton(onClick = {
                    values.clear()
                    values.addAll(businessFields.map { (_, field) -> field.get(current).orEmpty() })
                    message = null
                    editing = true
                }) { Text("Edit") }
            }
            if (current != null && editing) {
                TextButton(onClick = {
                    val updated = current.withBusinessFields(values.toList())
                    scope.launch {
                        if (UserRepository.saveMyProfile(current.id, updated)) {
                            profile = updated
                            editing = false
                            message = "Saved"
                        } else {
                            message = "Could not save. Try again."
                        }
                    }
                }) { Text("Save") }
            }
        }
        HorizontalDivider()
        val current = profile
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            current == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Your profile could not be loaded.")
            }
            else -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                message?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(bottom = 8.dp)) }
                businessFields.forEachIndexed { i, (label, field) ->
                    if (editing) {
                        OutlinedTextField(
                            value = values[i],
                            onValueChange = { values[i] = it },
                            label = { Text(label) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        )
                    } else {
                        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                        Text(field.get(current) ?: "Not set", Modifier.padding(bottom = 12.dp))
                    }
                }
            }
        }
    }
}
