/*
 * Builds a callback that looks up a phone number's contact display name and publishes the name and
 * number pair into shared Compose state. The pair is published even when nothing matches or the
 * query throws, with a null name.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState

/** Looks up a contact display name by phone number via ContactsContract. */
internal fun createContactNameLookup(
    context: Context,
    contactDetailToShow: MutableState<Pair<String?, String>?>
): (String) -> Unit = { rawNumber ->
    val name = try {
        // The selection matches the number exactly as given, so a differently formatted number
        // finds no row.
        context.contentResolver.query(
            android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
            "${android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER} = ?",
            arrayOf(rawNumber), null
        )?.use { c ->
            if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow(
                android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            )) else null
        }
    } catch (e: Exception) {
        // Any failure, such as missing contacts permission, gives a null name instead of escaping
        // the callback.
        null
    }
    contactDetailToShow.value = name to rawNumber
}
