package com.evmevik.app.util

import kotlinx.coroutines.Job
import java.util.Collections

object DownloadJobRegistry {
    private val activeJobs = Collections.synchronizedMap(mutableMapOf<String, Job>())

    fun register(messageId: String, job: Job) {
        activeJobs[messageId] = job

        // Remove it when it's done so we don't leak memory
        job.invokeOnCompletion {
            // Removes only if still mapped to this job, so a re-registered newer job survives.
            activeJobs.remove(messageId, job)
        }
    }

    fun cancelIfActive(messageId: String) {
        activeJobs[messageId]?.cancel()
    }
}
