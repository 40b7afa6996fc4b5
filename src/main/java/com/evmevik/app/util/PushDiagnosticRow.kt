/*
 * Holds one serializable record of a message's handling at a named stage, with timings, fetch and
 * storage outcomes, and app and device details; only three fields are non-null.
 */
package com.evmevik.app.util

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes keys from these snake_case property names by default, so renaming
 * a property changes the key.
 */
@Serializable
data class PushDiagnosticRow(
    val stage: String,
    val message_id: String,
    val received_at_ms: Long,
    val fcm_delay_ms: Long?,
    val process_age_ms: Long?,
    val token_state: String?,
    val fetch_result: String?,
    val fetch_http_status: Int?,
    val fetch_ms: Long?,
    val processor_ok: Boolean?,
    val saved_to_room: Boolean?,
    val delivered_result: String?,
    val exception: String?,
    val total_ms: Long?,
    val app_version: Int?,
    val device: String?,
    val android_sdk: Int?,
)
