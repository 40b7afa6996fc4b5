/*
 * Shows a full-screen detail view for one contact whose phone field may hold a JSON array of
 * labelled numbers or a single plain number. The field is parsed once into label/number pairs,
 * which seed an observable list of entries. One effect asks the backend's find_contacts RPC,
 * number by number, whether each belongs to a registered user and replaces that entry with the
 * answer, while a second effect checks the device address book for the first number only. Each
 * entry's status picks its trailing control: a spinner while unknown, Chat to create a provisional
 * chat and leave, or Invite to open a share chooser.
 */
package com.evmevik.app.ui.chat

import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.util.CountryProvider
import com.evmevik.app.util.PhoneNumberUtils
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import org.json.JSONArray
import kotlin.io.use

/**
 * Accepts a JSON array of objects with a required "number" and an optional "label" that defaults
 * to "Mobile"; anything that is not such an array becomes one fallback pair. For example
 * [{"number":"555"}] and a bare 555 both give [("Mobile","555")], the second through the catch.
 * Null or blank input yields an empty list, so the screen shows no number rows.
 */
private fun parseNumbers(raw: String?): List<Pair<String, String>> {
    if (raw.isNullOrBlank()) return emptyList()
    return try {
        val array = JSONArray(raw)
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // getString throws when "number" is missing, so a single malformed element turns the
            // whole raw string into one fallback entry.
            Pair(o.optString("label", "Mobile"), o.getString("number"))
        }
    } catch (_: Exception) {
        listOf(Pair("Mobile", raw))
    }
}

@Composable
fun ContactDetailScreen(
    contactName: String?,
    phoneNumber: String?,
    onDismiss: () -> Unit,
    onOpenChat: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on phoneNumber so parsing reruns only when the input string changes.
    val numbers = remember(phoneNumber) { parseNumbers(phoneNumber) }
    // A snapshot list, so replacing an element from the lookup effect recomposes the rows; the
    // when below treats a null status as still loading.
    val numberEntries = remember(numbers) {
        mutableStateListOf(*numbers.map { NumberEntry(it.first, it.second) }.toTypedArray())
    }

    // Ask the server which of the numbers belong to Hala users
    LaunchedEffect(numbers) {
        // The region lets local numbers be converted to international form before the server
        // lookup.
        val defaultCountry = CountryProvider.detectDefaultRegionCode(context)
        // Numbers are looked up one request at a time in order, so later rows keep their spinner
        // until earlier requests finish. Writing back by index works because the list and this
        // effect share the same key, so a new numbers value rebuilds both together.
        numberEntries.forEachIndexed { i, entry ->
            try {
                val converted = PhoneNumberUtils.toInternationalFormat(entry.number, defaultCountry)
                // When conversion returns null the number is sent exactly as entered.
                val cleanNumber = converted ?: entry.number
                val payload = buildJsonObject { putJsonArray("phone_numbers") { add(cleanNumber) } }
                val response = SupabaseClient.client.postgrest.rpc("find_contacts", payload)
                val rows = response.decodeList<UserIdByPhoneRow>()
                // Only the first returned row counts; an empty result marks the number as not
                // registered.
                val serverUser = rows.firstOrNull()
                numberEntries[i] = entry.copy(isOnHala = serverUser != null, onHalaUserId = serverUser?.id)
            } catch (_: Exception) {
                numberEntries[i] = entry.copy(isOnHala = false)
            }
        }
    }

    // Starts true so the Save button stays hidden until the lookup shows the number is absent.
    val isAlreadyInDeviceContacts = remember(numbers) { mutableStateOf(true) }
    LaunchedEffect(numbers) {
        // Only the first number is checked; the other numbers never affect whether Save appears.
        val firstNumber = numbers.firstOrNull()?.second
        if (firstNumber == null) {
            isAlreadyInDeviceContacts.value = false
            return@LaunchedEffect
        }
        isAlreadyInDeviceContacts.value = try {
            // PhoneLookup matches on the number itself, encoded so characters such as + or spaces
            // survive in the URI path.
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(firstNumber),
            )
            // A null cursor or a thrown exception, such as a SecurityException when contacts
            // permission is missing, counts as not saved and so shows Save.
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                ?.use { cursor -> cursor.count > 0 }
                ?: false
        } catch (_: Exception) { false }
    }

    BackHandler(onBack = onDismiss)

    // Creates the chat in the composition's scope, then passes its id to onOpenChat before
    // dismissing; when onOpenChat is null the chat is still created and the screen still closes.
    val openChatWith: (String) -> Unit = { userId ->
        scope.launch {
            val newChatId = ChatRepository.createProvisionalChatLocally(
                context,
                userId,
                contactName ?: "Unknown",
            )
            onOpenChat?.invoke(newChatId)
            onDismiss()
        }
    }

    // Shared by the Share Contact button and every Invite row; it sends fixed text rather than
    // this contact's details through the system chooser.
    val inviteNumber: () -> Unit = {
        val inviteIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(
                Intent.EXTRA_TEXT,
                "I'm inviting you to use Hala messaging app, click to download\nhttps://downloads.example/app",
            )
        }
        context.startActivity(Intent.createChooser(inviteIntent, "Invite via"))
    }

    // --- VISUAL LAYOUT ---

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onDismiss) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }

        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(120.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Person,
                    contentDescription = null,
                    Modifier.size(60.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }

            Spacer(Modifier.height(16.dp))
            // The title falls back from the name to the first number, then to "Unknown".
            Text(contactName ?: numbers.firstOrNull()?.second ?: "Unknown", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(28.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                // Hidden both while the device check is pending and after a match was found.
                if (!isAlreadyInDeviceContacts.value) {
                    ContactActionButton(Icons.Filled.PersonAdd, "Save", onClick = {
                        val intent = Intent(Intent.ACTION_INSERT).apply {
                            type = ContactsContract.Contacts.CONTENT_TYPE
                            putExtra(ContactsContract.Intents.Insert.NAME, contactName)
                            // Only the first number is prefilled, the same one the device check
                            // used.
                            numbers.firstOrNull()?.let { putExtra(ContactsContract.Intents.Insert.PHONE, it.second) }
                        }
                        context.startActivity(intent)
                    })
                }
                ContactActionButton(Icons.Filled.Share, "Share Contact", onClick = inviteNumber)
            }
        }

        HorizontalDivider()

        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            numberEntries.forEach { entry ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(entry.label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        Text(entry.number, style = MaterialTheme.typography.bodyLarge)
                    }
                    // null, true and false are the only cases, so every row shows exactly one
                    // control.
                    when (entry.isOnHala) {
                        null -> CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        true -> {
                            TextButton(onClick = {
                                entry.onHalaUserId?.let { internalId ->
                                    openChatWith(internalId)
                                }
                            }) {
                                androidx.compose.material3.Text("Chat")
                            }
                        }
                        false -> TextButton(onClick = inviteNumber) {
                            androidx.compose.material3.Text("Invite")
                        }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}

/**
 * A round icon button with a caption underneath, where the label also serves as the icon's content
 * description; no caller here changes enabled from its default of true.
 */
@Composable
private fun ContactActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(onClick = onClick, modifier = Modifier.size(56.dp), enabled = enabled) {
            Icon(icon, contentDescription = label)
        }
        Spacer(Modifier.height(4.dp))
        androidx.compose.material3.Text(label, style = MaterialTheme.typography.labelSmall)
    }
}
