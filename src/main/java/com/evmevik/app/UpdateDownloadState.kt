/*
 * Download progress for an update: idle, percent done, ready to install, or failed, tagged by
 * version code.
 */
package com.evmevik.app

sealed class UpdateDownloadState {
    object Idle : UpdateDownloadState()
    data class Downloading(val versionCode: Int, val percent: Int) : UpdateDownloadState()
    data class ReadyToInstall(val versionCode: Int) : UpdateDownloadState()
    data class Failed(val versionCode: Int, val message: String) : UpdateDownloadState()
}
