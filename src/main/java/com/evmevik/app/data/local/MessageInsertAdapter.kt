/*
 * Turns a MessageEntity into an INSERT OR REPLACE on the messages table for Room's
 * EntityInsertAdapter, which prepares the SQL from createQuery and then calls bind to fill its
 * placeholders. The column list, the 31 placeholders and the bind indices must stay in the same
 * order, so adding a column means changing all three together. Nullable fields are bound as SQL
 * NULL when absent, Booleans as 0 or 1, and Int fields are widened to Long.
 */
package com.evmevik.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class MessageInsertAdapter : EntityInsertAdapter<MessageEntity>() {
  /**
   * OR REPLACE overwrites an existing row with the same id in every column, matching the DAO's
   * REPLACE inserts.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `messages` (`id`,`chatId`,`senderId`,`text`,`messageType`,`status`,`createdAt`,`deletedAt`,`updatedAt`,`voiceUrl`,`isPending`,`localMediaPaths`,`documentName`,`documentUrl`,`documentSize`,`documentMimeType`,`audioFileName`,`audioUrl`,`audioDurationSeconds`,`audioFileSize`,`contactName`,`contactPhone`,`localSavedUri`,`allLocalMediaPaths`,`isDeleted`,`replyToId`,`replyToText`,`replyToSenderId`,`replyToType`,`editedAt`,`mediaCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indices are 1-based and follow the column list; mediaCount, for example, is the 31st column
   * and binds at 31.
   */
  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    // id, chatId and senderId are non-null and bound without a check, as are status and createdAt
    // below.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.chatId)
    statement.bindText(3, entity.senderId)
    val _tmpText: String? = entity.text
    // Each nullable field follows this pattern: bindNull when null, otherwise the typed bind at
    // the same index.
    if (_tmpText == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpText)
    }
    val _tmpMessageType: String? = entity.messageType
    if (_tmpMessageType == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpMessageType)
    }
    statement.bindText(6, entity.status)
    statement.bindText(7, entity.createdAt)
    val _tmpDeletedAt: String? = entity.deletedAt
    if (_tmpDeletedAt == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpDeletedAt)
    }
    val _tmpUpdatedAt: String? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpUpdatedAt)
    }
    val _tmpVoiceUrl: String? = entity.voiceUrl
    if (_tmpVoiceUrl == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpVoiceUrl)
    }
    // isPending is stored as an integer, 1 for true and 0 for false.
    val _tmp: Int = if (entity.isPending) 1 else 0
    statement.bindLong(11, _tmp.toLong())
    val _tmpLocalMediaPaths: String? = entity.localMediaPaths
    if (_tmpLocalMediaPaths == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpLocalMediaPaths)
    }
    val _tmpDocumentName: String? = entity.documentName
    if (_tmpDocumentName == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpDocumentName)
    }
    val _tmpDocumentUrl: String? = entity.documentUrl
    if (_tmpDocumentUrl == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpDocumentUrl)
    }
    // Sizes are already Long and bind directly. Int fields such as audioDurationSeconds are
    // widened with toLong because integers bind only as Long.
    val _tmpDocumentSize: Long? = entity.documentSize
    if (_tmpDocumentSize == null) {
      statement.bindNull(15)
    } else {
      statement.bindLong(15, _tmpDocumentSize)
    }
    val _tmpDocumentMimeType: String? = entity.documentMimeType
    if (_tmpDocumentMimeType == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpDocumentMimeType)
    }
    val _tmpAudioFileName: String? = entity.audioFileName
    if (_tmpAudioFileName == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpAudioFileName)
    }
    val _tmpAudioUrl: String? = entity.audioUrl
    if (_tmpAudioUrl == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpAudioUrl)
    }
    val _tmpAudioDurationSeconds: Int? = entity.audioDurationSeconds
    if (_tmpAudioDurationSeconds == null) {
      statement.bindNull(19)
    } else {
      statement.bindLong(19, _tmpAudioDurationSeconds.toLong())
    }
    val _tmpAudioFileSize: Long? = entity.audioFileSize
    if (_tmpAudioFileSize == null) {
      statement.bindNull(20)
    } else {
      statement.bindLong(20, _tmpAudioFileSize)
    }
    val _tmpContactName: String? = entity.contactName
    if (_tmpContactName == null) {
      statement.bindNull(21)
    } else {
      statement.bindText(21, _tmpContactName)
    }
    val _tmpContactPhone: String? = entity.contactPhone
    if (_tmpContactPhone == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, _tmpContactPhone)
    }
    val _tmpLocalSavedUri: String? = entity.localSavedUri
    if (_tmpLocalSavedUri == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, _tmpLocalSavedUri)
    }
    // Local media columns are written from the entity too, so an upsert carrying nulls here clears
    // paths saved earlier by updateDownloadedMediaPaths.
    val _tmpAllLocalMediaPaths: String? = entity.allLocalMediaPaths
    if (_tmpAllLocalMediaPaths == null) {
      statement.bindNull(24)
    } else {
      statement.bindText(24, _tmpAllLocalMediaPaths)
    }
    // isDeleted is stored at 25 as 0 or 1, the value the DAO's isDeleted = 0 filters compare
    // against.
    val _tmp_1: Int = if (entity.isDeleted) 1 else 0
    statement.bindLong(25, _tmp_1.toLong())
    val _tmpReplyToId: String? = entity.replyToId
    if (_tmpReplyToId == null) {
      statement.bindNull(26)
    } else {
      statement.bindText(26, _tmpReplyToId)
    }
    val _tmpReplyToText: String? = entity.replyToText
    if (_tmpReplyToText == null) {
      statement.bindNull(27)
    } else {
      statement.bindText(27, _tmpReplyToText)
    }
    val _tmpReplyToSenderId: String? = entity.replyToSenderId
    if (_tmpReplyToSenderId == null) {
      statement.bindNull(28)
    } else {
      statement.bindText(28, _tmpReplyToSenderId)
    }
    val _tmpReplyToType: String? = entity.replyToType
    if (_tmpReplyToType == null) {
      statement.bindNull(29)
    } else {
      statement.bindText(29, _tmpReplyToType)
    }
    val _tmpEditedAt: String? = entity.editedAt
    if (_tmpEditedAt == null) {
      statement.bindNull(30)
    } else {
      statement.bindText(30, _tmpEditedAt)
    }
    // mediaCount fills the last placeholder, 31, matching the 31 question marks in createQuery.
    val _tmpMediaCount: Int? = entity.mediaCount
    if (_tmpMediaCount == null) {
      statement.bindNull(31)
    } else {
      statement.bindLong(31, _tmpMediaCount.toLong())
    }
  }
}
