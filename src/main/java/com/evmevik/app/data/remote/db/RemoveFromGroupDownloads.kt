/*
 * Passes a message id to groupDownloadUiState.remove and returns its Boolean result.
 */
package com.evmevik.app.data.remote.db

import com.evmevik.app.ui.chat.groupDownloadUiState

internal suspend fun removeFromGroupDownloads(messageId: String): Boolean =
    groupDownloadUiState.remove(messageId)
