package com.evmevik.app.data.remote.db

import android.os.Build
import com.evmevik.app.data.local.MessageEntity
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun normalizeTimestampForStorage(raw: String): String = try {
    var s = raw.trim().replace(" ", "T")
    s = s.replace(Regex("\\+00:00$"), "Z")
    s = s.replace(Regex("\\+0000$"), "Z")
    s = s.replace(Regex("\\+00$"), "Z")
    // The first ten characters are the yyyy-MM-dd date, so only a dash after them counts as an
    // offset.
    val hasTimezoneOffset = s.length > 10 && s.substring(10).contains("-")
    // A timestamp with no zone is taken as UTC.
    if (!s.endsWith("Z") && !s.contains("+") && !hasTimezoneOffset) s = "${s}Z"

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val instant = Instant.parse(s)
        // The output always has three-digit milliseconds and a Z suffix.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        fmt.format(Date(instant.toEpochMilli()))
    } else {
        raw
    }
} catch (_: Exception) {
    raw
}

fun MessageRow.toEntity() = MessageEntity(
    id = id,
    chatId = chat_id,
    senderId = sender_id,
    text = if (deleted_at != null) null else text,
    messageType = message_type,
    status = status,
    createdAt = normalizeTimestampForStorage(created_at),
    deletedAt = deleted_at,
    updatedAt = updated_at?.let { normalizeTimestampForStorage(it) },
    voiceUrl = voice_url,
    isDeleted = deleted_at != null,
    replyToId = reply_to_id,
    replyToText = reply_to_text,
    replyToSenderId = reply_to_sender_id,
    replyToType = reply_to_type,
    editedAt = edited_at,
    mediaCount = media_count
)
