package com.evmevik.app.data.remote.db

import com.evmevik.app.data.local.MessageDao

/**
 * Empty savedPaths stores a null first path and an empty string. ["a","b"] stores "a" and "a,b".
 */
internal suspend fun saveDownloadedMediaPaths(
    dao: MessageDao,
    messageId: String,
    savedPaths: List<String>
) {
    // First saved path plus the comma-joined list of all saved paths
    dao.updateDownloadedMediaPaths(
        messageId,
        savedPaths.firstOrNull(),
        savedPaths.joinToString(",")
    )
}
