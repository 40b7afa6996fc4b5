/*
 * Saves streamed bytes as images, videos, audio, documents or voice notes and reports the outcome
 * as a SaveResult holding either a Uri or a failure text. Callers never get a stream back; they
 * pass a write callback that fills the given OutputStream and returns true on success. On Android
 * 10+ media goes through a MediaStore row that is inserted as pending, written, then published by
 * clearing IS_PENDING. Older devices write audio and documents straight into public Downloads
 * folders and then ask the media scanner to index them. A false result, an exception or a
 * cancellation removes the half-written row or file where the code reaches it, and cancellation is
 * always rethrown.
 */
package com.evmevik.app.util

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException

object LocalMediaStorage {

    /**
     * Failure carries only readable text, often built from an exception's class name and message,
     * so callers cannot branch on the cause.
     */
    sealed class SaveResult {
        data class Success(val uri: Uri) : SaveResult()
        data class Failure(val reason: String) : SaveResult()
    }

    /**
     * The MIME type is fixed to JPEG and is not checked against the extension in fileName.
     */
    suspend fun saveImage(
        context: Context,
        fileName: String,
        write: suspend (OutputStream) -> Boolean
    ): SaveResult = saveToMediaStore(
        context, fileName, write,
        mimeType = "image/jpeg",
        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        relativePath = Environment.DIRECTORY_PICTURES + "/Hala Images"
    )

    suspend fun saveVideo(
        context: Context,
        fileName: String,
        write: suspend (OutputStream) -> Boolean
    ): SaveResult = saveToMediaStore(
        context, fileName, write,
        mimeType = "video/mp4",
        collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        relativePath = Environment.DIRECTORY_MOVIES + "/Hala Videos"
    )

    suspend fun saveAudio(
        context: Context,
        fileName: String,
        mimeType: String?,
        write: suspend (OutputStream) -> Boolean
    ): SaveResult {
        // Make sure the saved name carries an audio file extension.
        val safeFileName = ensureAudioExtension(fileName, mimeType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+: save into the public Downloads collection.
            return saveToMediaStore(
                context, safeFileName, write,
                mimeType = mimeType ?: "audio/mpeg",
                collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                relativePath = Environment.DIRECTORY_DOWNLOADS + "/Hala Audio"
            )
        } else {
            // Android 9 and below
            return try {
                // The result of mkdirs is ignored; if the folder cannot be created, opening the
                // stream throws and the outer catch turns that into a Failure.
                val audioDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Hala Audio")
                if (!audioDir.exists()) audioDir.mkdirs()
                val file = fileInside(audioDir, safeFileName)
                // The callback's Boolean, not the absence of an exception, decides success.
                val writeOk = try {
                    file.outputStream().use { stream -> write(stream) }
                } catch (e: CancellationException) {
                    // Don't leave a partial file behind when cancelled.
                    file.delete()
                    throw e
                }
                if (!writeOk) {
                    file.delete()
                    SaveResult.Failure("Streaming write failed for legacy audio save")
                } else {
                    // Indexing runs in the background with no callback, so the Success returned
                    // below does not mean the file is already visible to other apps.
                    MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mimeType ?: "audio/mpeg"), null)
                    SaveResult.Success(Uri.fromFile(file))
                }
            } catch (e: CancellationException) {
                // CancellationException extends Exception, so this clause must stay before the
                // general catch or cancellation would be swallowed into a Failure.
                throw e
            } catch (e: Exception) {
                SaveResult.Failure("Legacy audio file write failed: ${e::class.simpleName}: ${e.message}")
            }
        }
    }

    /**
     * Adds an extension only when the name lacks a plausible one, choosing it by substring match
     * on the MIME type in the listed order.
     */
    private fun ensureAudioExtension(fileName: String, mimeType: String?): String {
        // For example "clip.ogg" is kept, while "a.b" has a 1-character suffix and becomes
        // "a.b.mp3", and "song" with "audio/mp4" becomes "song.m4a".
        if (fileName.contains('.') && fileName.substringAfterLast('.').length in 2..4) return fileName
        val ext = when {
            mimeType?.contains("mpeg") == true -> "mp3"
            mimeType?.contains("mp4") == true -> "m4a"
            mimeType?.contains("wav") == true -> "wav"
            mimeType?.contains("ogg") == true -> "ogg"
            else -> "mp3"
        }
        return "$fileName.$ext"
    }

    /** Returns [name] inside [dir], refusing names that resolve outside of it. */
    private fun fileInside(dir: File, name: String): File {
        // Both sides are canonicalised so that ".." segments and symlinks are resolved before the
        // prefix check.
        val base = dir.canonicalFile
        val target = File(base, name).canonicalFile
        // Appending the separator rejects sibling folders that share a prefix, such as "Hala
        // Audio2", and also names like "" or "." that resolve to the folder itself.
        if (!target.path.startsWith(base.path + File.separator)) {
            throw IOException("File name resolves outside of ${dir.path}")
        }
        // The returned File is built from the unresolved path, not the canonical one that was
        // checked.
        return File(dir, name)
    }

    fun voiceNotesDirectory(context: Context): File {
        // Uses the app's first external media folder, falling back to internal files storage when
        // there is none or the first entry is null.
        val root = context.externalMediaDirs.firstOrNull() ?: context.filesDir
        return File(root, "voice_notes").also { dir ->
            if (!dir.exists()) dir.mkdirs()
        }
    }

    /**
     * Voice notes stay in app-owned storage, are not scanned, and keep no row in MediaStore.
     */
    suspend fun saveVoiceNote(
        context: Context,
        messageId: String,
        write: suspend (OutputStream) -> Boolean
    ): SaveResult {
        return try {
            val dir = voiceNotesDirectory(context)
            // The message id becomes the file name, so an id containing path segments that escape
            // the folder throws here and ends as a Failure.
            val file = fileInside(dir, "$messageId.m4a")
            // The write result alone decides success. On false or a cancel, the partial file is
            // deleted.
            val writeOk = try {
                file.outputStream().use { stream -> write(stream) }
            } catch (e: CancellationException) {
                file.delete()
                throw e
            }
            if (writeOk) SaveResult.Success(Uri.fromFile(file))
            else {
                file.delete()
                SaveResult.Failure("Voice note streaming save failed")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SaveResult.Failure("Voice note save failed: ${e.message}")
        }
    }

    /**
     * No extension is added, so the caller's fileName is stored exactly as given.
     */
    suspend fun saveDocument(
        context: Context,
        fileName: String,
        mimeType: String?,
        write: suspend (OutputStream) -> Boolean
    ): SaveResult {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveToMediaStore(
                context, fileName, write,
                mimeType = mimeType ?: "application/octet-stream",
                collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                relativePath = Environment.DIRECTORY_DOWNLOADS + "/Hala Documents"
            )
        } else {
            // Android 9 and below
            return try {
                val docDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Hala Documents")
                if (!docDir.exists()) docDir.mkdirs()
                val file = fileInside(docDir, fileName)
                val writeOk = try {
                    file.outputStream().use { stream -> write(stream) }
                } catch (e: CancellationException) {
                    // Don't leave a partial file behind when cancelled.
                    file.delete()
                    throw e
                }
                if (!writeOk) {
                    file.delete()
                    SaveResult.Failure("Streaming write failed for legacy document save")
                } else {
                    MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mimeType ?: "application/octet-stream"), null)
                    SaveResult.Success(Uri.fromFile(file))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SaveResult.Failure("Legacy file write failed: ${e::class.simpleName}: ${e.message}")
            }
        }
    }

    /** True if the MediaStore row for [uri] still exists. */
    private fun rowStillExists(context: Context, uri: Uri): Boolean = try {
        // Returns false both when the row is gone and when the query fails or yields no cursor, so
        // a false value cannot tell those cases apart.
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
            ?.use { it.moveToFirst() } ?: false
    } catch (_: Exception) {
        false
    }

    /** Delete the MediaStore row for [uri] and log what remains in the database and on disk. */
    private fun deleteAndLog(context: Context, uri: Uri, reason: String) {
        // The path has to be resolved before deletion, because once the row is gone the DATA
        // column can no longer be queried.
        val path = getRealPathFromUri(context, uri)
        // -1 marks a delete call that threw, which is distinct from 0 rows deleted.
        val deletedRows = try { context.contentResolver.delete(uri, null, null) } catch (_: Exception) { -1 }
        val stillExists = rowStillExists(context, uri)
        val physicalStillExists = try {
            // This value is either a Boolean or a text note, since it is only used inside the log
            // line.
            if (path != null) File(path).exists() else "UNKNOWN (path unresolvable)"
        } catch (e: Exception) {
            "ERROR checking: ${e.message}"
        }
        SyncDebugLog.log(
            context,
            "HALA_DOWNLOAD DELETE ($reason) uri=$uri rowsDeleted=$deletedRows stillExists=$stillExists realPath=$path physicalFileStillExists=$physicalStillExists"
        )
    }

    /**
     * Shared insert–write–publish sequence behind saveImage, saveVideo, and the Android 10+
     * branches of saveAudio and saveDocument.
     */
    private suspend fun saveToMediaStore(
        context: Context,
        fileName: String,
        write: suspend (OutputStream) -> Boolean,
        mimeType: String,
        collection: Uri,
        relativePath: String
    ): SaveResult {
        // Every attempt gets a short id and records the calling frame
        // (the first one outside this class) plus the calling thread.
        val attemptId = UUID.randomUUID().toString().take(8)
        // The first stack frame whose class name lacks "LocalMediaStorage" is treated as the
        // caller, which skips this object's own frames and its nested lambdas.
        val callerFrame = Throwable().stackTrace.firstOrNull { !it.className.contains("LocalMediaStorage") }
        val callerThread = Thread.currentThread().name
        val callerLabel =
            "${callerFrame?.className?.substringAfterLast('.')}.${callerFrame?.methodName}:${callerFrame?.lineNumber}"
        attemptLog(context, "ATTEMPT_START id=$attemptId fileName=$fileName thread=$callerThread caller=$callerLabel")

        // Declared outside the try so the catch blocks can see whether a row was already created.
        var uri: Uri? = null
        // Becomes true only after write returns true, and the general catch uses it to keep rows
        // whose content was fully written.
        var writeCompleted = false
        try {
            val details = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }

            // IS_PENDING=1 hides the new row from other apps until the update below clears it.
            uri = context.contentResolver.insert(collection, details)

            // insert() can return null instead of throwing when the OS
            // refuses to create the MediaStore entry.
            if (uri == null) {
                return SaveResult.Failure(
                    "ContentResolver.insert() returned null - the OS refused to create a MediaStore entry (collection=$collection)"
                )
            }

            // The id is looked up only for the attempt log, and a failed lookup leaves it null
            // without stopping the save.
            val mediaStoreId = try {
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)) else null
                }
            } catch (_: Exception) {
                null
            }
            attemptLog(context, "HALA_DOWNLOAD INSERT id=$attemptId fileName=$fileName uri=$uri mediaStoreId=$mediaStoreId")

            val finalUri = uri
            // Any exception thrown from here on reaches the catch blocks with uri set, so the row
            // gets deleted there.
            val opened = context.contentResolver.openOutputStream(finalUri)
            if (opened == null) {
                // Row already inserted — must be cleaned up, not left pending.
                deleteAndLog(context, finalUri, "openOutputStream returned null")
                return SaveResult.Failure("Could not open output stream for $finalUri")
            }

            SyncDebugLog.log(context, "HALA_DOWNLOAD WRITE_STARTED uri=$finalUri")

            // use closes the stream even when write throws, before cleanup runs in the catch
            // blocks.
            val writeOk = opened.use { stream ->
                write(stream)
            }
            writeCompleted = writeOk
            SyncDebugLog.log(context, "HALA_DOWNLOAD WRITE_FINISHED uri=$finalUri writeOk=$writeOk")

            if (!writeOk) {
                // Same ownership rule as openOutputStream above: the row was
                // already inserted, so discard it rather than leaving a
                // pending entry behind.
                deleteAndLog(context, finalUri, "writeOk=false")
                return SaveResult.Failure("Streaming write failed or was cancelled for $finalUri")
            }

            // The row is published only after a successful write, so readers never see a partial
            // file under this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val finalize = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                // The updated row count is not checked, and a throw here happens after
                // writeCompleted is true, so the row is kept.
                context.contentResolver.update(finalUri, finalize, null, null)

                val rowSummary = try {
                    context.contentResolver.query(
                        finalUri,
                        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE),
                        null, null, null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            "displayName=${cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))} size=${cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))}"
                        } else "row_not_found"
                    } ?: "query_returned_null"
                } catch (e: Exception) {
                    "query_failed: ${e.message}"
                }
                attemptLog(context, "ATTEMPT_SUCCESS id=$attemptId uri=$finalUri $rowSummary")
            } else {
                // Before Android 10 there is no pending flag, so the file is found through the
                // DATA path and handed to the scanner when a path resolves.
                val path = getRealPathFromUri(context, finalUri)
                if (path != null) {
                    MediaScannerConnection.scanFile(context, arrayOf(path), arrayOf(mimeType), null)
                }
                attemptLog(context, "ATTEMPT_SUCCESS id=$attemptId uri=$finalUri (legacy path)")
            }

            return SaveResult.Success(finalUri)
        } catch (e: CancellationException) {
            // On cancellation the inserted row is always removed.
            attemptLog(context, "ATTEMPT_CANCELLED id=$attemptId uri=$uri writeCompleted=$writeCompleted")
            // This also runs when cancellation arrives after a completed write, unlike the general
            // catch below.
            uri?.let { deleteAndLog(context, it, "on cancel") }
            throw e
        } catch (e: Exception) {
            attemptLog(context, "ATTEMPT_EXCEPTION id=$attemptId type=${e::class.simpleName} uri=$uri writeCompleted=$writeCompleted message=${e.message}")
            // Rows are removed only if the write had not finished, so a failure while publishing
            // leaves the written row in place.
            if (!writeCompleted && uri != null) {
                deleteAndLog(context, uri, "exception before write completed")
            }
            return SaveResult.Failure("${e::class.simpleName}: ${e.message}")
        }
    }

    /** Resolve a content:// [uri] to its absolute filesystem path via MediaStore.MediaColumns.DATA. */
    private fun getRealPathFromUri(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.DATA),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the provider has no DATA column, which maps
                    // to null instead of throwing.
                    val columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (columnIndex >= 0) cursor.getString(columnIndex) else null
                } else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Reads all bytes behind [uri], or null if it cannot be opened or read. */
    fun readLocalFile(context: Context, uri: Uri): ByteArray? {
        return try {
            // Reads the whole content into memory, and a null stream from the resolver also yields
            // null.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        }
    }

    /** Attempt logging is disabled; this is a no-op. */
    private fun attemptLog(context: Context, msg: String) = Unit
}
