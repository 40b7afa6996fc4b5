package com.evmevik.app.data.remote.db

import android.content.Context
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SyncDebugLog
import io.github.jan.supabase.postgrest.from
import kotlin.jvm.internal.Ref

/**
 * Inserts the video message row, then one row per uploaded video. When an insert
 * fails, the row is looked up; the error is only rethrown if the row does not exist.
 */
internal suspend fun createVideoMessage(
    insertAttemptNumber: Ref.IntRef,
    id: String,
    chatId: String,
    senderId: String,
    caption: String?,
    context: Context,
    uploadedVideoUrls: List<UploadedVideoInfo>
) {
    // Raised before the insert so the failure logs carry this call's attempt number.
    insertAttemptNumber.element++
    try {
    // A blank caption is stored as null content.
    SupabaseClient.client.from("messages").insert(
    listOf(
    NewMediaMessageInsertWithId(
    id = id,
    chat_id = chatId,
    sender_id = senderId,
    message_type = "video",
    status = "sent",
    text = caption?.takeIf { it.isNotBlank() }
    )
    )
    )
    } catch (e: Exception) {
    // The log carries the exception's class, message, toString and cause, so the underlying error
    // stays visible when it is wrapped.
    SyncDebugLog.log(
    context,
    "VIDEO_SEND_MESSAGES_INSERT_FAILED messageId=$id" +
    " attempt=${insertAttemptNumber.element}" +
    " exceptionType=${e::class.qualifiedName}" +
    " message=${e.message}" +
    " toString=${e.toString()}" +
    " causeType=${e.cause?.javaClass?.name}" +
    " causeMessage=${e.cause?.message}"
    )

    val exists = try {
    // The existence check filters on id only and selects the row to decode it as MessageRow. Any
    // non-empty result means the message row is present.
    SupabaseClient.client.from("messages")
    .select { filter { eq("id", id) } }
    .decodeList<MessageRow>()
    .isNotEmpty()
    } catch (checkErr: Exception) {
    SyncDebugLog.log(
    context,
    "VIDEO_SEND_EXISTENCE_CHECK_FAILED messageId=$id" +
    " exceptionType=${checkErr::class.qualifiedName}" +
    " message=${checkErr.message}"
    )
    // A failed lookup counts as "row absent", so the original insert error is rethrown, not the
    // lookup error.
    false
    }

    // A failed insert whose row is already present counts as success, so re-running after a lost
    // response does not fail the send.
    if (!exists) throw e
    }

    // Runs only once the message row exists. An empty list adds no video rows, and the first
    // unrecovered failure skips the remaining videos.
    for (uploaded in uploadedVideoUrls) {
    try {
    // Each video is its own request, with position taken from uploaded.index. Example: with three
    // uploads where the second fails and is not found, the first row stays written and the third
    // is never tried. A rerun then meets the first row's insert error, finds that row and moves
    // on.
    SupabaseClient.client.from("message_videos").insert(
    listOf(
    NewVideoRowInsert(
    messageId = id,
    videoUrl = uploaded.url,
    position = uploaded.index,
    thumbnailUrl = uploaded.thumbnailUrl,
    sizeBytes = uploaded.sizeBytes,
    width = uploaded.width,
    height = uploaded.height,
    durationMs = uploaded.durationMs
    )
    )
    )
    } catch (e: Exception) {
    // attempt is the message-level counter raised once per call, not a per-video retry count.
    SyncDebugLog.log(
    context,
    "VIDEO_SEND_MESSAGE_VIDEOS_INSERT_FAILED messageId=$id" +
    " index=${uploaded.index}" +
    " attempt=${insertAttemptNumber.element}" +
    " exceptionType=${e::class.qualifiedName}" +
    " message=${e.message}" +
    " toString=${e.toString()}" +
    " causeType=${e.cause?.javaClass?.name}" +
    " causeMessage=${e.cause?.message}"
    )

    val exists = try {
    SupabaseClient.client.from("message_videos")
    .select {
    filter {
    eq("message_id", id)
    // A video row is matched by message id plus position, so the same pair means it was already
    // inserted.
    eq("position", uploaded.index)
    }
    }
    .decodeList<MessageVideoExists>()
    .isNotEmpty()
    } catch (checkErr: Exception) {
    SyncDebugLog.log(
    context,
    "VIDEO_DUPLICATE_CHECK_FAILED messageId=$id" +
    " index=${uploaded.index}" +
    " exceptionType=${checkErr::class.qualifiedName}" +
    " message=${checkErr.message}"
    )
    false
    }

    // This e is the message_videos insert error, which shadows the outer one, so the failing
    // video's error is what reaches the caller.
    if (!exists) throw e
    }
    }

    }
