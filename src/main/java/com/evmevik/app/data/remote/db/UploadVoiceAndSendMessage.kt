/*
 * Uploads a voice recording to storage, then records it as a chat message whose row points at the
 * file's public URL, which is also passed back through the caller's reference. The insert runs
 * only after the upload succeeds or the file already exists.
 */
package com.evmevik.app.data.remote.db

import android.content.Context

import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SyncDebugLog

import io.github.jan.supabase.exceptions.UnknownRestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage

import java.io.File

import kotlin.jvm.internal.Ref

/**
 * Uploads the voice file to the "chat_voices" bucket (an already existing file
 * counts as success), stores its public URL in [publicUrl] and inserts the
 * voice message row.
 */
suspend fun uploadVoiceAndSendMessage(audioFile: File, id: String, context: Context, publicUrl: Ref.ObjectRef<String>, chatId: String, senderId: String) {
        val bytes = audioFile.readBytes()
        // The message id names the file, so a retry with id "abc" targets the same "abc.m4a".
        val fileName = "$id.m4a"
        
        try {
            SupabaseClient.client.storage.from("chat_voices").upload(fileName, bytes)
        } catch (e: UnknownRestException) {
            // Only this message text counts as success; any other failure is rethrown and no row
            // is inserted.
            if (e.message.orEmpty().contains("already exists", ignoreCase = true)) {
                SyncDebugLog.log(context, "UPLOAD_RETRY voice already existed, treating as success file=$fileName")
            } else throw e
        }
        
        // The URL is set before the insert, so the caller still has it if the insert throws.
        publicUrl.element = SupabaseClient.client.storage.from("chat_voices").publicUrl(fileName)
        val voiceMsg = mapOf(
            "id" to id,
            "chat_id" to chatId,
            "sender_id" to senderId,
            "message_type" to "voice",
            "status" to "sent",
            "voice_url" to publicUrl.element
        )
        SupabaseClient.client.from("messages").insert(listOf(voiceMsg))
    }
