/*
 * Turns media insert events into delayed, per-message media processing. start connects four
 * repository insert streams to onMediaInsertEvent, which logs the event, schedules a debounced run
 * and re-broadcasts the event on mediaInsertEvents. Each run is keyed by message id and media
 * type, waits, polls the local message table for the row, and then dispatches to a per-type
 * processor. Each processor creates media jobs and, when the auto-download setting for that kind
 * allows, enqueues downloads. appContext and scope are set only by start, so start must run before
 * any event is handled.
 */
package com.evmevik.app.util

import android.content.Context
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MediaType
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

object MediaProcessor {

    /**
     * Wait before the first lookup. Together with the polling below, a missing row is given up on
     * after about 600 + 5 × 500 = 3100 ms.
     */
    private const val STABLE_DELAY_MS = 600L

    /**
     * Maps "messageId:MEDIATYPE" to the run scheduled for that key; at most one run per key is
     * pending.
     */
    private val pending              = mutableMapOf<String, Job>()
    private lateinit var appContext: Context
    private lateinit var scope: CoroutineScope
    /**
     * Makes start idempotent: a second call keeps the first context and scope and adds no more
     * collectors.
     */
    private var started              = false

    /**
     * The extra buffer lets tryEmit return without suspending while collectors lag; once 16 events
     * are buffered, tryEmit returns false and the event is not re-broadcast.
     */
    private val _mediaInsertEvents = MutableSharedFlow<MediaInsertEvent>(extraBufferCapacity = 16)
    val mediaInsertEvents: SharedFlow<MediaInsertEvent> = _mediaInsertEvents

    fun start(context: Context, coroutineScope: CoroutineScope) {
        if (started) return
        started    = true
        appContext = context.applicationContext
        scope      = coroutineScope

        // Feed extraction from the repository's media INSERT event flows.
        scope.launch {
            MessageRepository.subscribeToImageInsertEventsDiagnosticOnly().collect {
                onMediaInsertEvent(MediaInsertEvent(it.first, MediaType.IMAGE, it.second))
            }
        }
        scope.launch {
            MessageRepository.subscribeToVideoInsertEventsDiagnosticOnly().collect {
                onMediaInsertEvent(MediaInsertEvent(it.first, MediaType.VIDEO, it.second))
            }
        }
        scope.launch {
            MessageRepository.subscribeToDocumentInsertEventsDiagnosticOnly().collect {
                onMediaInsertEvent(MediaInsertEvent(it.first, MediaType.DOCUMENT, it.second))
            }
        }
        scope.launch {
            // The audio stream emits (storage_key, message_id), the other way round from the others.
            MessageRepository.subscribeToAudioInsertEventsDiagnosticOnly().collect {
                onMediaInsertEvent(MediaInsertEvent(it.second, MediaType.AUDIO, it.first))
            }
        }
    }

    /**
     * Processing is scheduled before the event is re-broadcast, so a slow or full broadcast never
     * delays the run.
     */
    internal fun onMediaInsertEvent(event: MediaInsertEvent) {
        SyncDebugLog.log(
            appContext,
            "MEDIA_INSERT_EVENT_RECEIVED " +
                "mediaType=${event.mediaType} " +
                "messageId=${event.messageId} " +
                "mediaId=${event.mediaId} " +
                "elapsedMs=${System.currentTimeMillis()}"
        )
        debounceProcess(event.messageId, event.mediaType)
        _mediaInsertEvents.tryEmit(event)
    }


    /**
     * Entry point for messages that arrive outside the insert streams; it does nothing until start
     * has run.
     */
    fun onMessageReceived(messageId: String, mediaType: MediaType) {
        if (!started) return
        debounceProcess(messageId, mediaType)
    }


    private fun debounceProcess(messageId: String, mediaType: MediaType) {
        // For example, message "m1" with an image gives the key "m1:IMAGE", so an image and a
        // video on the same message debounce separately.
        val key = "$messageId:$mediaType"
        // A newer event for the same message and media type replaces the pending run.
        pending[key]?.cancel()
        pending[key] = scope.launch {
            delay(STABLE_DELAY_MS)

            // Poll Room five times; the message row may not be written yet.
            var entity: MessageEntity? = null
            // Every attempt overwrites entity, so the result of the last query is the one used.
            repeat(5) {
                entity = HalaDatabase.getInstance(appContext).messageDao()
                    .getMessageById(messageId)
                if (entity == null) delay(500)
            }

            // After five failed lookups the run only logs and ends; no media jobs are created.
            val msg = entity ?: run {
                SyncDebugLog.log(appContext, "MEDIA_PROCESSOR_MESSAGE_LOOKUP_FAILED messageId=$messageId mediaType=$mediaType")
                return@launch
            }
            SyncDebugLog.log(appContext, "MEDIA_PROCESSOR_DISPATCHING messageId=$messageId mediaType=$mediaType senderId=${msg.senderId}")

            // A failing processor is logged and not rethrown, so one bad message doesn't cancel
            // the shared scope.
            try {
                when (mediaType) {
                    MediaType.IMAGE -> processImage(messageId, msg.createdAt)
                    MediaType.VIDEO -> processVideo(messageId, msg.createdAt)
                    MediaType.DOCUMENT -> processDocument(messageId, msg.createdAt)
                    MediaType.AUDIO -> processAudio(messageId, msg.createdAt)
                    // Voice is the only case that reads a media location from the message row; the
                    // other processors look media up by message id.
                    MediaType.VOICE -> processVoice(messageId, msg.createdAt, msg.voiceUrl)
                }
            } catch (e: Exception) {
                SyncDebugLog.log(appContext, "MEDIA_PROCESSOR_DISPATCH_EXCEPTION messageId=$messageId mediaType=$mediaType type=${e::class.simpleName} message=${e.message}")
            }
        }.also { job ->
            job.invokeOnCompletion { pending.remove(key, job) }
        }
    }

    // --- Processors ---

    private suspend fun processImage(messageId: String, createdAt: String) {
        // Media jobs are created whatever the preference says; the preference only gates the
        // download queue.
        MessageRepository.createImageMediaJobs(appContext, messageId, createdAt)
        if (!AutoDownloadPreference.shouldAutoDownload(appContext, AutoDownloadPreference.MediaKind.IMAGE)) return
        MessageRepository.getImagesForMessage(messageId).forEach { url ->
            DownloadQueueManager.enqueue(url)
        }
    }

    private suspend fun processVideo(messageId: String, createdAt: String) {
        MessageRepository.createVideoMediaJobs(appContext, messageId, createdAt)
        if (!AutoDownloadPreference.shouldAutoDownload(appContext, AutoDownloadPreference.MediaKind.VIDEO)) return
        MessageRepository.getVideosForMessage(messageId).forEach { url ->
            DownloadQueueManager.enqueue(url)
        }
    }

    private suspend fun processDocument(messageId: String, createdAt: String) {
        MessageRepository.createDocumentMediaJobs(appContext, messageId, createdAt)
        if (!AutoDownloadPreference.shouldAutoDownload(appContext, AutoDownloadPreference.MediaKind.DOCUMENT)) return
        // A document lookup returns one row or null, so at most one download is enqueued.
        MessageRepository.getDocumentForMessage(messageId)?.let { row ->
            DownloadQueueManager.enqueue(row.document_url)
        }
    }

    private suspend fun processAudio(messageId: String, createdAt: String) {
        MessageRepository.createAudioMediaJobs(appContext, messageId, createdAt)
        if (!AutoDownloadPreference.shouldAutoDownload(appContext, AutoDownloadPreference.MediaKind.AUDIO)) return
        MessageRepository.getAudioForMessage(messageId)?.let { row ->
            DownloadQueueManager.enqueue(row.audio_url)
        }
    }

    private suspend fun processVoice(messageId: String, createdAt: String, voiceUrl: String?) {
        // With no voice URL on the row, neither jobs nor a download are created.
        val audioPath = voiceUrl ?: return
        MessageRepository.createVoiceMediaJobs(appContext, messageId, audioPath, createdAt)
        if (!AutoDownloadPreference.shouldAutoDownload(appContext, AutoDownloadPreference.MediaKind.VOICE)) return
        DownloadQueueManager.enqueue(audioPath)
    }
}
