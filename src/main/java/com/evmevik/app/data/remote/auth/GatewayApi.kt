/*
 * Sends plain Ktor requests to the Supabase project. supabaseRequest prefixes the project URL,
 * adds the project key as both the apikey header and the bearer token, and attaches an optional
 * JSON body. GatewayApi builds on it to call three verification edge functions and decode their
 * JSON replies into response types. getSessionStatus and confirmVerification both take the session
 * token, and confirmVerification also sends the caller number the phone observed.
 */
package com.evmevik.app.data.remote.auth

import com.evmevik.app.data.remote.SupabaseClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * ignoreUnknownKeys lets extra fields in a server reply decode without failing. HalaAuthApi shares
 * this instance.
 */
internal val authJson = Json { ignoreUnknownKeys = true }

/**
 * This client is separate from SupabaseClient.client, so its requests carry the headers set in
 * supabaseRequest rather than a signed-in user's session.
 */
private val http = HttpClient(OkHttp)

/**
 * A request to [path] on the app's Supabase project with the project's key, as its edge functions
 * and auth expect it, and [body] as JSON. With [expectSuccess] an error status throws a
 * ResponseException.
 */
internal suspend fun supabaseRequest(
    method: HttpMethod,
    path: String,
    expectSuccess: Boolean,
    body: String? = null,
    block: HttpRequestBuilder.() -> Unit = {},
): HttpResponse = http.request("${SupabaseClient.url}$path") {
    this.method = method
    // With false, a 4xx or 5xx response comes back as a normal HttpResponse whose status the
    // caller must check itself.
    this.expectSuccess = expectSuccess
    header("apikey", SupabaseClient.client.supabaseKey)
    header("Authorization", "Bearer ${SupabaseClient.client.supabaseKey}")
    if (body != null) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }
    // block runs last, so a caller can add query parameters or extra headers after the defaults
    // are set.
    block()
}

/**
 * The reverse-call verification gateway (the project's edge functions): it calls the phone from
 * one of its numbers and confirms the number the phone saw. Error statuses throw.
 */
object GatewayApi {
    /**
     * reified lets decodeFromString know T at the call site. expectSuccess is true, so an error
     * status throws before any decoding. block is noinline because it is passed on as a value to
     * supabaseRequest.
     */
    private suspend inline fun <reified T> call(
        method: HttpMethod,
        function: String,
        body: String? = null,
        noinline block: HttpRequestBuilder.() -> Unit = {},
    ): T = authJson.decodeFromString(supabaseRequest(method, "/functions/v1/$function", true, body, block).bodyAsText())

    suspend fun startVerification(phone: String): StartVerificationResponse =
        call(HttpMethod.Post, "start-verification", authJson.encodeToString(StartVerificationRequest(phone)))

    suspend fun getSessionStatus(sessionToken: String): SessionStatusResponse =
        call(HttpMethod.Get, "session-status") { parameter("session_token", sessionToken) }

    /**
     * The body is built as a JSON object with the keys session_token and caller_number instead of
     * coming from a serializable request class.
     */
    suspend fun confirmVerification(sessionToken: String, callerNumber: String): ConfirmVerificationResponse =
        call(HttpMethod.Post, "confirm-verification",
            buildJsonObject { put("session_token", sessionToken); put("caller_number", callerNumber) }.toString())
}
