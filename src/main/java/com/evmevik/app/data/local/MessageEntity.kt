package com.evmevik.app.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cached representation of a chat message in local storage.
 */
@Entity(
    tableName = "messages",
    foreignKeys = [
        ForeignKey(
            entity = ChatEntity::class,
            parentColumns = ["id"],
            childColumns = ["chatId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("chatId"), Index("createdAt"), Index("status"), Index("senderId"), Index("isPending")]
)
/**
 * Each chatId must match an existing conversation id, and deleting that conversation deletes its
 * messages through the cascade. Timestamps are stored as strings, so ordering by createdAt
 * compares text. replyToId has no foreign key, so the reply preview fields remain after the quoted
 * message is removed.
 */
data class MessageEntity(
    @PrimaryKey
    val id: String,
    val chatId: String,
    val senderId: String,
    val text: String?,
    val messageType: String?,
    val status: String,
    val createdAt: String,
    val deletedAt: String?,
    val updatedAt: String? = null,
    val voiceUrl: String? = null,
    // True while the message has not yet been confirmed as sent.
    val isPending: Boolean = false,
    // Locally stored file paths for the message's media.
    val localMediaPaths: String? = null,
    val documentName: String? = null,
    val documentUrl: String? = null,
    val documentSize: Long? = null,
    val documentMimeType: String? = null,
    val audioFileName: String? = null,
    val audioUrl: String? = null,
    val audioDurationSeconds: Int? = null,
    val audioFileSize: Long? = null,
    val contactName: String? = null,
    val contactPhone: String? = null,
    val localSavedUri: String? = null,
    val allLocalMediaPaths: String? = null,
    // Marked as deleted locally.
    val isDeleted: Boolean = false,
    // Reply preview data for the quoted message.
    val replyToId: String? = null,
    val replyToText: String? = null,
    val replyToSenderId: String? = null,
    val replyToType: String? = null,
    val editedAt: String? = null,
    // Number of media items in this message.
    val mediaCount: Int? = null
)
