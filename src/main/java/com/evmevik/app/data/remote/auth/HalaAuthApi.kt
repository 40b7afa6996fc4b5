/*
 * Turns a phone number the gateway has verified into a Supabase auth session in two HTTP calls.
 * Both calls go through supabaseRequest with expectSuccess off, so error statuses return as
 * responses instead of exceptions.
 */
package com.evmevik.app.data.remote.auth

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sign-in for a phone the gateway verified: the create-session function gives the auth user and a
 * one-time token hash, which auth's verify endpoint exchanges for a session. Refusals come back as
 * values, not exceptions.
 */
object HalaAuthApi {
    /** The session part of auth's verify answer; the tokens are null when it refused. */
    @Serializable
    data class VerifiedSession(
        val access_token: String? = null,
        val refresh_token: String? = null,
        val expires_in: Long? = null,
        val token_type: String? = null,
    )

    suspend fun createSessionForVerifiedPhone(phone: String): CreateSessionResponse {
        /**
         * The status is not checked: any reply body, error or not, is decoded as
         * CreateSessionResponse. A body that does not fit that type throws SerializationException.
         */
        val response = supabaseRequest(HttpMethod.Post, "/functions/v1/create-session", false,
            authJson.encodeToString(CreateSessionRequest(phone)))
        return authJson.decodeFromString(response.bodyAsText())
    }

    /** The session for [tokenHash], and the refusal's status and body when there is none. */
    suspend fun verifyTokenHash(tokenHash: String): Pair<VerifiedSession, String?> {
        val response = supabaseRequest(HttpMethod.Post, "/auth/v1/verify", false,
            buildJsonObject { put("type", "magiclink"); put("token_hash", tokenHash) }.toString())
        // The body is read before the status check so that a refusal can include it in its
        // message.
        val body = response.bodyAsText()
        // On refusal, a VerifiedSession with every field null is paired with text such as "HTTP
        // 400 Bad Request: " followed by the body, which lets callers tell a refusal from success
        // by the second element.
        if (!response.status.isSuccess()) return VerifiedSession() to "HTTP ${response.status}: $body"
        // On success, the body is decoded and paired with null, so a null second element means the
        // server accepted the token hash.
        return authJson.decodeFromString<VerifiedSession>(body) to null
    }
}
