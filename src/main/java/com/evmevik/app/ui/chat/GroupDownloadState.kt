/*
 * Four named states for a group's download progress.
 */
package com.evmevik.app.ui.chat

enum class GroupDownloadState { LOADING, NOT_STARTED, IN_PROGRESS, ALL_DOWNLOADED }
