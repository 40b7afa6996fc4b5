package com.evmevik.app.util

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Singleton tracking active send jobs.
 */
object SendManager {
    // IO dispatcher under a supervisor job, so one failed send doesn't cancel the others
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val activeJobs = ConcurrentHashMap<String, Job>()

    /**
     * Replaces any job already tracked for the same messageId.
     */
    fun markActive(messageId: String, job: Job) { activeJobs[messageId] = job }
    fun markInactive(messageId: String) { activeJobs.remove(messageId) }
    /**
     * A finished or cancelled job left in the map reads as not active.
     */
    fun isActive(messageId: String): Boolean = activeJobs[messageId]?.isActive == true
}
