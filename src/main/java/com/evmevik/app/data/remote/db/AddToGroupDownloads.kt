/*
 * Passes a message id to groupDownloadUiState.add and returns its Boolean result.
 */
package com.evmevik.app.data.remote.db

import com.evmevik.app.ui.chat.groupDownloadUiState

internal suspend fun addToGroupDownloads(messageId: String): Boolean =
    groupDownloadUiState.add(messageId)
