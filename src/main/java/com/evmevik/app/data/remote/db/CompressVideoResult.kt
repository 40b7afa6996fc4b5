/*
 * Exposes video compression as a suspend call that delegates to MediaRepository.
 */
package com.evmevik.app.data.remote.db

import android.content.Context
import android.net.Uri
import java.io.File

suspend fun compressVideoResult(context: Context, uri: Uri): File? {
    return MediaRepository.compressVideo(context, uri)
}
