/*
 * Three stages of a voice item's download: absent, in progress, ready.
 */
package com.evmevik.app.ui.chat

enum class VoiceDownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    READY,
}
