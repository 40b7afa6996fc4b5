/*
 * Reads a document fully into memory and uploads it to the chat_documents bucket under an id-based
 * name. It passes the public URL back through the publicUrl reference.
 */
package com.evmevik.app.data.remote.db

import android.content.Context
import android.net.Uri
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SyncDebugLog
import io.github.jan.supabase.exceptions.UnknownRestException
import io.github.jan.supabase.storage.storage
import kotlin.jvm.internal.Ref

internal suspend fun uploadDocument(context: Context, localUri: Uri, fileName: Ref.ObjectRef<String>, id: String, publicUrl: Ref.ObjectRef<String?>) {
    // A null stream throws before any upload, so publicUrl is left unchanged.
    val inputStream = context.contentResolver.openInputStream(localUri) ?: throw Exception("Could not read document")
    val bytes = inputStream.use { it.readBytes() }
    // For id "m1", "report.pdf" gives "m1.pdf", and "notes" (no dot) gives "m1.bin".
    val ext = fileName.element.substringAfterLast('.', "bin")
    val path = "$id.$ext"
    try {
        SupabaseClient.client.storage.from("chat_documents").upload(path, bytes)
    } catch (e: UnknownRestException) {
        // Only an "already exists" error counts as success. Any other error propagates, so
        // publicUrl stays unset.
        if (!(e.message ?: "").contains("already exists", ignoreCase = true)) throw e
        SyncDebugLog.log(context, "UPLOAD_RETRY document already existed, treating as success path=$path")
    }
    publicUrl.element = SupabaseClient.client.storage.from("chat_documents")
        .publicUrl(path)
}
