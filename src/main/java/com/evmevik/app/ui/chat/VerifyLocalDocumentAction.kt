/*
 * Checks whether the message's saved local copy still exists and is non-empty, and writes the
 * result into three Compose states shared with the screen. A file URI is checked through the file
 * system; any other URI is checked by opening a read descriptor through the content resolver. A
 * parse or access exception counts as missing.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import java.io.File

internal class VerifyLocalDocumentAction(
    private val message: MessageEntity,
    private val context: Context,
    private val verifiedLocalDocUri: MutableState<String?>,
    private val isDocGenuinelyDeleted: MutableState<Boolean>,
    private val docVerifyChecked: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Once a URI has been verified, later calls return without touching any state.
        if (verifiedLocalDocUri.value != null) return
        val uriString = message.localSavedUri
        if (uriString != null) {
            // A local copy counts as present only if it is non-empty
            val exists = try {
                val uri = Uri.parse(uriString)
                if (uri.scheme == "file") {
                    val file = uri.path?.let { File(it) }
                    file?.exists() == true && file.length() > 0
                } else {
                    context.contentResolver.openFileDescriptor(uri, "r")?.use {
                        it.statSize > 0
                    } ?: false
                }
            } catch (e: Exception) {
                false
            }
            if (exists) {
                verifiedLocalDocUri.value = uriString
                verifiedLocalMessageCache.add(message.id)
            } else {
                isDocGenuinelyDeleted.value = true
            }
        }
        // This is set on every path past the early return, including when the message has no saved
        // URI, so callers can tell that the check ran.
        docVerifyChecked.value = true
    }
}
