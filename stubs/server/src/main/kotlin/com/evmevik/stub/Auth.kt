// Stand-in for the Supabase project's auth service (GoTrue: users, HS256 access tokens, rotating
// refresh tokens, token-hash sign-in) and for the reverse-call verification gateway, for runs and tests.
package com.evmevik.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

internal fun authError(status: Int, code: String, message: String) =
    HttpError(status, buildJsonObject { put("code", status); put("error_code", code); put("msg", message) })

private fun gatewayError(status: Int, message: String) = HttpError(status, buildJsonObject { put("error", message) })

private val E164 = Regex("\\+[1-9][0-9]{7,14}")

/** How long the gateway's call rings when no phone confirms it. */
private const val RING_MILLIS = 60_000L

internal class Auth(private val ttl: Long) {
    /** A verification call to [phone]; [caller] is the number the gateway placed it from, null while it waits for the line. */
    class Call(val phone: String) {
        var caller: String? = null
        var placedAt = 0L
        var over = false
        var verified = false
        var used = false
    }

    private val random = SecureRandom()
    /**
     * The signing key is random for each server, unlike the project's configured JWT secret in
     * GoTrue, so tokens issued in one run never verify in another.
     */
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val users = HashMap<String, JsonObject>()
    private val sessions = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    private val tokenHashes = HashMap<String, String>()
    val calls = LinkedHashMap<String, Call>()

    fun clear() {
        users.clear(); sessions.clear(); refreshTokens.clear(); tokenHashes.clear(); calls.clear()
    }

    /** The auth user of an E.164 [phone], created on first use; GoTrue keeps the number without its "+". */
    fun userFor(phone: String): JsonObject {
        val digits = phone.removePrefix("+")
        users.values.firstOrNull { it.str("phone") == digits }?.let { return it }
        val now = Instant.now().toString()
        val user = buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("aud", "authenticated"); put("role", "authenticated")
            put("email", ""); put("phone", digits); put("phone_confirmed_at", now); put("confirmed_at", now)
            put("last_sign_in_at", now); put("created_at", now); put("updated_at", now)
            put("app_metadata", buildJsonObject { put("provider", "phone"); put("providers", JsonArray(listOf(JsonPrimitive("phone")))) })
            put("user_metadata", JsonObject(emptyMap())); put("identities", JsonArray(emptyList())); put("is_anonymous", false)
        }
        users[user.str("id")!!] = user
        return user
    }

    fun tokenHash(userId: String) = randomToken().also { tokenHashes[it] = userId }

    /** A new session of [userId]: a signed access token and a refresh token, in GoTrue's shape. */
    fun session(userId: String, sessionId: String = UUID.randomUUID().toString()): JsonObject {
        val user = users.getValue(userId)
        val now = Instant.now().epochSecond
        val claims = buildJsonObject {
            put("iss", "stub/auth/v1"); put("sub", userId); put("aud", "authenticated"); put("exp", now + ttl); put("iat", now)
            put("role", "authenticated"); put("phone", user.str("phone")); put("session_id", sessionId)
        }
        val unsigned = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray()) + "." + encode(claims.toString().toByteArray())
        val refresh = randomToken()
        sessions[sessionId] = userId
        refreshTokens[refresh] = sessionId
        return buildJsonObject {
            put("access_token", "$unsigned.${sign(unsigned)}"); put("token_type", "bearer"); put("expires_in", ttl)
            put("expires_at", now + ttl); put("refresh_token", refresh); put("user", user)
        }
    }

    /** The claims of an access token this server signed, expired or not; null for any other string. */
    private fun claims(token: String?): JsonObject? {
        val parts = token?.split('.')?.takeIf { it.size == 3 } ?: return null
        val good = MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())
        return if (!good) null else runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull()
    }

    fun expired(token: String?) = claims(token)?.let { (it["exp"] as JsonPrimitive).long < Instant.now().epochSecond } == true

    /** The session id and user id of a live access token, else GoTrue's refusal. */
    private fun live(token: String?): Pair<String, String> {
        val claims = claims(token) ?: throw authError(403, "bad_jwt", "invalid JWT: unable to parse or verify signature")
        if (expired(token)) throw authError(403, "bad_jwt", "invalid JWT: unable to parse or verify signature, token has invalid claims: token is expired")
        val sessionId = claims.str("session_id")!!
        val userId = sessions[sessionId] ?: throw authError(403, "session_not_found", "Session from session_id claim in JWT does not exist")
        return sessionId to userId
    }

    fun user(token: String?) = users.getValue(live(token).second)

    /** Trades a refresh token for a new session of the same sign-in; each refresh token works once. */
    fun refresh(token: String?): JsonObject {
        val sessionId = refreshTokens.remove(token)
        val userId = sessions[sessionId] ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        return session(userId, sessionId!!)
    }

    /**
     * Without a scope only the calling session ends here, and an unknown scope is treated the same
     * way; GoTrue's logout ends every session of the user when no scope is given and refuses an
     * unknown scope.
     */
    fun logout(token: String?, scope: String?) {
        val (sessionId, userId) = live(token)
        val ended = when (scope) {
            "global" -> sessions.filterValues { it == userId }.keys
            "others" -> sessions.filterValues { it == userId }.keys - sessionId
            else -> setOf(sessionId)
        }
        sessions.keys.removeAll(ended)
        refreshTokens.values.removeAll(ended)
    }

    /**
     * Token hashes here never expire and the request's type field is ignored, while GoTrue
     * requires a type and refuses a hash past its lifetime.
     */
    fun verify(tokenHash: String?): JsonObject {
        val userId = tokenHashes.remove(tokenHash) ?: throw authError(403, "otp_expired", "Token has expired or is invalid")
        return session(userId)
    }

    /**
     * The gateway's one line: a placed call rings on it until its phone confirms it or [RING_MILLIS]
     * pass; then the oldest waiting call is placed from one of the gateway's numbers.
     */
    private fun dial() {
        val now = System.currentTimeMillis()
        if (calls.values.any { it.caller != null && !it.over && now - it.placedAt < RING_MILLIS }) return
        calls.values.firstOrNull { it.caller == null && !it.over }?.apply {
            caller = "+1555" + (1..7).map { random.nextInt(10) }.joinToString("")
            placedAt = now
        }
    }

    /** The gateway calls [phone] at once when its line is free, else queues the call. */
    fun startCall(phone: String?): JsonObject {
        if (phone == null || !E164.matches(phone)) throw gatewayError(400, "Invalid phone number")
        val token = randomToken()
        calls[token] = Call(phone)
        return JsonObject(callStatus(token) + ("session_token" to JsonPrimitive(token)))
    }

    fun callStatus(token: String?): JsonObject {
        val call = calls[token] ?: throw gatewayError(404, "Verification session not found")
        dial()
        return buildJsonObject { put("expected_caller_number", call.caller); put("queued", call.caller == null) }
    }

    /** The call is verified when the number the phone saw calling is the one the gateway called from. */
    fun confirmCall(token: String?, callerNumber: String?): JsonObject {
        val call = calls[token]
        call?.verified = call?.caller != null && callerNumber == call.caller
        call?.over = true
        dial()
        return buildJsonObject {
            put("verified", call?.verified == true)
            put("reason", if (call == null) "Verification session not found" else if (call.verified) null else "The calling number does not match")
        }
    }

    /** Sign-in for a phone whose call was verified: the user's id and a one-time token hash. */
    fun createSession(phone: String?): JsonObject {
        val call = calls.values.lastOrNull { it.phone == phone && it.verified && !it.used }
            ?: throw gatewayError(403, "Phone number not verified")
        call.used = true
        val userId = userFor(call.phone).str("id")!!
        return buildJsonObject { put("auth_user_id", userId); put("token_hash", tokenHash(userId)) }
    }

    private fun randomToken() = encode(ByteArray(24).also { random.nextBytes(it) })

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(text: String) = encode(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray()))
}
