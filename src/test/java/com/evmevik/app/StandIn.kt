/*
 * Wraps a StubServer on port 54321 with the helpers the tests share: start and stop, emptying the
 * app's Room database, signing the app in, creating other users, raw REST calls as a given
 * session, and polling. server is lateinit and set by start, so every other member needs start
 * first. The app's own sign-in goes through SupabaseClient. Other users are reached through a
 * separate Ktor client with their own tokens, so those calls never touch the app's session.
 */
package com.evmevik.app

import android.content.Context
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.UserRepository
import com.evmevik.stub.Session
import com.evmevik.stub.StubServer
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserSession
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The stand-in server on the address the app's setting names, and what the tests do on it. */
object StandIn {
    lateinit var server: StubServer
    /**
     * One OkHttp-backed client is reused for every REST call.
     */
    private val http = HttpClient(OkHttp)

    fun start() { server = StubServer.start(54321) }

    fun stop() = server.stop()

    /** Empties the app's database, which stays open across the tests of one JVM. */
    fun clearDatabase(context: Context) = runBlocking(Dispatchers.IO) { HalaDatabase.getInstance(context).clearAllTables() }

    /** Signs the app in as [phone] the way verification ends: session imported, user row ensured. */
    fun signInApp(phone: String): String = runBlocking {
        val s = server.signIn(phone)
        // Imported with no user object; the next call fetches the user for the session and stores
        // it in the session.
        SupabaseClient.client.auth.importSession(UserSession(s.accessToken, s.refreshToken, expiresIn = 3600, tokenType = "bearer", user = null))
        SupabaseClient.client.auth.retrieveUserForCurrentSession(updateSession = true)
        UserRepository.ensureUserExists(s.userId, phone)
        s.userId
    }

    /** Another user, signed in on another device, with their `users` row. */
    fun otherUser(phone: String): Session = server.signIn(phone).also {
        // The users row is inserted with that user's own token.
        rest(it, HttpMethod.Post, "users", """{"id":"${it.userId}","phone":"$phone"}""")
    }

    /** A REST call to the server as [who]; the response body. */
    fun rest(who: Session, method: HttpMethod, path: String, json: String? = null): String = runBlocking {
        http.request("${server.url}/rest/v1/$path") {
            this.method = method
            header("apikey", "hala-anon-key")
            header("Authorization", "Bearer ${who.accessToken}")
            // return=representation makes PostgREST send back the written rows as the response
            // body.
            header("Prefer", "return=representation")
            // Body and JSON content type are set only when json is given, so GET and DELETE go
            // without a body.
            json?.let { contentType(ContentType.Application.Json); setBody(it) }
        }.bodyAsText()
    }

    /** Polls [check] until it gives a value other than null or false, for up to 20 s. */
    fun <T> await(check: suspend () -> T?): T = runBlocking {
        withTimeout(20_000) {
            var value = check()
            // false counts as not yet, like null, so Boolean checks work; withTimeout throws after
            // 20 s, and the first value that is neither is returned.
            while (value == null || value == false) { delay(50); value = check() }
            value
        }
    }
}
