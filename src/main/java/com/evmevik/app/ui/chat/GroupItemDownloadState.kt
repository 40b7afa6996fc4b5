package com.evmevik.app.ui.chat

/**
 * Download / preview state for a single group media item.
 */
internal class GroupItemDownloadState(
    val displayUri: String,
    val isStillRemote: Boolean,
    val checked: Boolean,
    val isDownloading: Boolean,
    val onDownloadClick: () -> Unit,
    val onCancelClick: () -> Unit,
)
