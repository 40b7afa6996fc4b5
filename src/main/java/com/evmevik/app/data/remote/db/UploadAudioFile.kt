/*
 * Reads the audio bytes from a content URI, stores them in a storage bucket under a path built
 * from the id, and writes the public URL into a shared reference holder that the caller reads
 * after invoke returns. Any error other than the duplicate-file case propagates.
 */
package com.evmevik.app.data.remote.db

import android.content.Context
import android.net.Uri
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SyncDebugLog
import io.github.jan.supabase.exceptions.UnknownRestException
import io.github.jan.supabase.storage.storage
import kotlin.jvm.internal.Ref

/**
 * Uploads the audio file to the chat_audio bucket and stores its public URL.
 * An upload that fails because the file already exists counts as a success.
 */
private class UploadAudioFile(
    private val context: Context,
    private val earlyPermanentAudioUri: Uri,
    private val fileName: Ref.ObjectRef<String>,
    private val id: String,
    private val publicUrl: Ref.ObjectRef<String>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val inputStream =
            context.contentResolver.openInputStream(earlyPermanentAudioUri)
                ?: throw Exception("Could not read audio")
        // use closes the stream even if reading fails; the whole file is held in memory.
        val audioBytes = inputStream.use { it.readBytes() }
        // The extension falls back to "mp3" when there is no dot, so "clip.m4a" gives "m4a" and
        // "clip" gives "mp3".
        val ext = fileName.element.substringAfterLast('.', "mp3")
        // The path depends only on id, so a retry with the same id targets the same object.
        val path = "$id.$ext"

        try {
            SupabaseClient.client.storage.from("chat_audio").upload(path, audioBytes)
        } catch (uploadError: UnknownRestException) {
            if (uploadError.message.orEmpty().contains("already exists", ignoreCase = true)) {
                SyncDebugLog.log(context, "UPLOAD_RETRY audio already existed, treating as success path=$path")
            } else {
                throw uploadError
            }
        }

        // This line is reached only after a successful upload or an "already exists" error.
        publicUrl.element = SupabaseClient.client.storage.from("chat_audio").publicUrl(path)
    }
}
