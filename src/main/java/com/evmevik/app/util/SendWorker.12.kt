package com.evmevik.app.util

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.serialization.Serializable

/**
 * WorkManager's default factory builds workers by reflection through this (Context,
 * WorkerParameters) constructor, so its signature must stay unchanged.
 */
class SendWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    // Serializable payloads that describe finalized message inserts.
    @Serializable
    private data class FinalizeMessageInsert(
        val id: String,
        val chat_id: String,
        val sender_id: String,
        val message_type: String,
        val status: String,
        val text: String?,
        val media_count: Int,
    )

    /**
     * Keys serialize exactly as the snake_case property names; unlike the text payload, this
     * carries no text or media_count and requires voice_url.
     */
    @Serializable
    private data class FinalizeVoiceMessageInsert(
        val id: String,
        val chat_id: String,
        val sender_id: String,
        val message_type: String,
        val status: String,
        val voice_url: String,
    )

}
