/*
 * Uploads a file's bytes to the chat_videos storage bucket, returning Unit instead of failing when
 * the server reports the name already exists.
 */
package com.evmevik.app.data.remote.db

import android.content.Context

import com.evmevik.app.data.remote.SupabaseClient

import io.github.jan.supabase.exceptions.UnknownRestException
import io.github.jan.supabase.storage.storage

import java.io.File

import kotlin.io.readBytes

internal suspend fun uploadVideoRetry(
    fileName: String,
    uploadSourceFile: File,
    context: Context
): Any {
    return try {
        SupabaseClient.client.storage.from("chat_videos").upload(fileName, uploadSourceFile.readBytes())
    } catch (e: UnknownRestException) {
        val msg = e.message.orEmpty()
        // Only an "already exists" message, matched case-insensitively, counts as success; every
        // other REST error is rethrown.
        if (msg.contains("already exists", ignoreCase = true)) {
            MediaRepository.logVideoDebug(context, "UPLOAD_RETRY already existed - treating as success file=$fileName")
            Unit
        } else {
            throw e
        }
    }
}
