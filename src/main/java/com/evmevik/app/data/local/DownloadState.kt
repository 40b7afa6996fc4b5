package com.evmevik.app.data.local

/**
 * Stored by constant name, so renaming a constant breaks reading existing values.
 */
enum class DownloadState {
    NOT_DOWNLOADED,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    FAILED
}
