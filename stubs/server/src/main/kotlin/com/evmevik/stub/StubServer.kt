// Stand-in for the app's Supabase project (REST tables and RPC, storage, auth, realtime) and for the
// phone-verification gateway, used for runs and tests on this machine. All state is kept in memory.
package com.evmevik.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** An error answered with [status] and the JSON [body], in the dialect of the service that raised it. */
internal class HttpError(val status: Int, val body: JsonElement) : Exception(body.toString())

/** A signed-in user of the stand-in, as a test sees it. */
data class Session(val userId: String, val accessToken: String, val refreshToken: String)

private val BUCKETS = setOf("chat-images", "chat_videos", "chat_audio", "chat_documents", "chat_voices", "app-releases")

class StubServer private constructor(tokenTtlSeconds: Long) {
    internal val lock = Any()
    internal val realtime = Realtime()
    internal val db = Db(lock, realtime)
    internal val auth = Auth(tokenTtlSeconds)
    private val files = HashMap<String, Pair<ByteArray, String>>()
    private lateinit var engine: EmbeddedServer<*, *>
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port"

    /** Creates (or finds) the auth user for [phone] and returns its id. */
    fun createUser(phone: String): String = synchronized(lock) { auth.userFor(phone).str("id")!! }

    /** Signs the user of [phone] in (creating it if needed), as the token-hash exchange would. */
    fun signIn(phone: String): Session = synchronized(lock) {
        val s = auth.session(createUser(phone))
        Session(s["user"]!!.jsonObject.str("id")!!, s.str("access_token")!!, s.str("refresh_token")!!)
    }

    /** A one-time token hash for the user of [phone], to exchange at `POST /auth/v1/verify`. */
    fun issueTokenHash(phone: String): String = synchronized(lock) { auth.tokenHash(createUser(phone)) }

    /** The number the gateway last called [phone] from, or null when it has not called it. */
    fun callerNumber(phone: String): String? = synchronized(lock) { auth.calls.values.lastOrNull { it.phone == phone }?.caller }

    /** Whether the gateway's last call to [phone] waits for its line, not placed yet. */
    fun queued(phone: String): Boolean = synchronized(lock) { auth.calls.values.lastOrNull { it.phone == phone }?.let { it.caller == null } == true }

    /** Forgets all rows, files, users, sessions and verification calls. */
    fun reset() = synchronized(lock) { db.clear(); auth.clear(); files.clear() }

    fun stop() = engine.stop(0, 1000)

    private fun launch(port: Int) {
        engine = embeddedServer(CIO, host = "127.0.0.1", port = port) {
            install(WebSockets)
            routing {
                webSocket("/realtime/v1/websocket") { realtime.serve(this) }
                rest()
                storage()
                authAndGateway()
            }
        }.start(wait = false)
        this.port = runBlocking { engine.engine.resolvedConnectors().first().port }
    }

    private fun Route.rest() {
        on(HttpMethod.Post, "/rest/v1/rpc/{fn}") { it.json(200, db.rpc(it.target(), it.body())) }
        // No Content-Range header is sent and Prefer: count is ignored here, while PostgREST
        // reports the range and, when asked, the total count.
        on(HttpMethod.Get, "/rest/v1/{table}") { it.json(200, db.select(it.target(), it.request.queryParameters)) }
        on(HttpMethod.Post, "/rest/v1/{table}") {
            val rows = db.insert(it.target(), it.body(), it.request.queryParameters, it.prefer())
            it.result(201, rows)
        }
        on(HttpMethod.Patch, "/rest/v1/{table}") {
            val patch = it.body() as? JsonObject ?: throw pgError(400, "PGRST102", "Empty or invalid json")
            it.result(204, db.update(it.target(), patch, it.request.queryParameters))
        }
        on(HttpMethod.Delete, "/rest/v1/{table}") { it.result(204, db.delete(it.target(), it.request.queryParameters)) }
    }

    private fun Route.storage() {
        for (method in listOf(HttpMethod.Post, HttpMethod.Put)) on(method, "/storage/v1/object/{bucket}/{path...}") {
            val (bucket, key) = it.objectKey()
            val bytes = it.receive<ByteArray>()
            val type = it.request.headers["Content-Type"] ?: "application/octet-stream"
            synchronized(lock) {
                val overwrite = method == HttpMethod.Put || it.request.headers["x-upsert"] == "true"
                if (!overwrite && "$bucket/$key" in files) throw storageError(409, "Duplicate", "The resource already exists")
                files["$bucket/$key"] = bytes to type
            }
            it.json(200, buildJsonObject { put("Id", UUID.randomUUID().toString()); put("Key", "$bucket/$key") })
        }
        // Reads ignore the Authorization header and bucket privacy, so every stored object is
        // served on all three paths, while Supabase Storage serves public/ only from public
        // buckets and checks the caller's token otherwise.
        for (prefix in listOf("", "public/", "authenticated/")) on(HttpMethod.Get, "/storage/v1/object/$prefix{bucket}/{path...}") {
            val (bucket, key) = it.objectKey()
            val file = synchronized(lock) { files["$bucket/$key"] } ?: throw storageError(404, "not_found", "Object not found")
            it.respondBytes(file.first, ContentType.parse(file.second))
        }
    }

    private fun Route.authAndGateway() {
        on(HttpMethod.Get, "/auth/v1/user") { it.json(200, synchronized(lock) { auth.user(it.token()) }) }
        on(HttpMethod.Post, "/auth/v1/token") {
            // Only refresh_token grants work here; GoTrue also accepts grants such as password and
            // id_token.
            if (it.request.queryParameters["grant_type"] != "refresh_token") throw authError(400, "unsupported_grant_type", "Unsupported grant type")
            val token = it.body().jsonObject.str("refresh_token")
            it.json(200, synchronized(lock) { auth.refresh(token) })
        }
        on(HttpMethod.Post, "/auth/v1/logout") {
            synchronized(lock) { auth.logout(it.token(), it.request.queryParameters["scope"]) }
            it.respondText("", status = HttpStatusCode.NoContent)
        }
        on(HttpMethod.Post, "/auth/v1/verify") {
            val hash = it.body().jsonObject.str("token_hash")
            it.json(200, synchronized(lock) { auth.verify(hash) })
        }
        on(HttpMethod.Post, "/functions/v1/start-verification") {
            val phone = it.body().jsonObject.str("phone_number")
            it.json(200, synchronized(lock) { auth.startCall(phone) })
        }
        for (method in listOf(HttpMethod.Get, HttpMethod.Post)) on(method, "/functions/v1/session-status") {
            val token = it.request.queryParameters["session_token"] ?: it.body().jsonObject.str("session_token")
            it.json(200, synchronized(lock) { auth.callStatus(token) })
        }
        on(HttpMethod.Post, "/functions/v1/confirm-verification") {
            val body = it.body().jsonObject
            it.json(200, synchronized(lock) { auth.confirmCall(body.str("session_token"), body.str("caller_number")) })
        }
        on(HttpMethod.Post, "/functions/v1/create-session") {
            val phone = it.body().jsonObject.str("phone")
            it.json(200, synchronized(lock) { auth.createSession(phone) })
        }
    }

    /** The table or function a REST call names; calls carrying an expired token of this server are refused, as PostgREST refuses them. */
    private fun ApplicationCall.target(): String {
        // Only expiry is checked: a missing, unsigned or foreign token passes, no apikey header is
        // needed and no row-level security applies, while the real project refuses bad tokens and
        // applies its row-level security policies.
        if (synchronized(lock) { auth.expired(token()) }) throw pgError(401, "PGRST301", "JWT expired")
        return parameters["table"] ?: parameters["fn"]!!
    }

    private fun ApplicationCall.token() = request.headers["Authorization"]?.removePrefix("Bearer ")

    private fun ApplicationCall.objectKey(): Pair<String, String> {
        val bucket = parameters["bucket"]!!
        if (bucket !in BUCKETS) throw storageError(404, "Bucket not found", "Bucket not found")
        return bucket to parameters.getAll("path")!!.joinToString("/")
    }

    private fun ApplicationCall.prefer() =
        request.headers.getAll("Prefer").orEmpty().flatMap { it.split(',') }.map { it.trim() }.toSet()

    /** Answers with the rows when `Prefer: return=representation` asks for them, else with [empty] and no body. */
    private suspend fun ApplicationCall.result(empty: Int, rows: JsonElement) =
        if ("return=representation" in prefer()) json(if (empty == 201) 201 else 200, rows)
        else respondText("", status = HttpStatusCode.fromValue(empty))

    companion object {
        /** Starts a server on 127.0.0.1:[port] (0 picks a free port); [tokenTtlSeconds] is the access tokens' lifetime. */
        fun start(port: Int = 54321, tokenTtlSeconds: Long = 3600): StubServer = StubServer(tokenTtlSeconds).also { it.launch(port) }
    }
}

private fun Route.on(method: HttpMethod, path: String, handler: suspend (ApplicationCall) -> Unit) {
    route(path, method) {
        handle {
            try {
                handler(call)
            } catch (e: HttpError) {
                call.json(e.status, e.body)
            }
        }
    }
}

private suspend fun ApplicationCall.body(): JsonElement =
    receiveText().ifBlank { "{}" }.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
        ?: throw pgError(400, "PGRST102", "Empty or invalid json")

internal suspend fun ApplicationCall.json(status: Int, body: JsonElement) =
    respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun storageError(status: Int, error: String, message: String) =
    HttpError(if (status == 404) 404 else 400, buildJsonObject { put("statusCode", status); put("error", error); put("message", message) })

fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toInt() ?: 54321)
    println("Hala stand-in server listening on ${server.url}")
    Thread.sleep(Long.MAX_VALUE)
}
