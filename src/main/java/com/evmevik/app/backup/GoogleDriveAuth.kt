package com.evmevik.app.backup

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Обёртка над Google Identity AuthorizationClient.
 *
 * Запрашивается только scope `drive.appdata`.
 *
 * Flow:
 * 1. [requestDriveAccess] возвращает один из трёх исходов: [AuthOutcome.Success] — токен
 *    уже у нас, [AuthOutcome.NeedsConsent] — нужно запустить `intentSender`,
 *    [AuthOutcome.Failed] — отказ/ошибка.
 * 2. После возврата с consent-экрана результат приходит через
 *    `getAuthorizationResultFromIntent(data)` — внутри [extractTokenFromConsentResult].
 */
object GoogleDriveAuth {

    private val DRIVE_APPDATA_SCOPE = Scope("https://www.googleapis.com/auth/drive.appdata")

    sealed class AuthOutcome {
        /** Доступ уже был выдан — просто получаем access token. */
        data class Success(val accessToken: String) : AuthOutcome()

        /** Нужно показать диалог согласия — отдать intentSender в launcher. */
        data class NeedsConsent(val intentSender: IntentSender) : AuthOutcome()

        /** Пользователь отказал или что-то пошло не так. */
        object Failed : AuthOutcome()
    }

    /**
     * Запрашивает доступ к Drive appData. Если согласие не требуется — возвращает
     * [AuthOutcome.Success] с токеном без участия пользователя.
     */
    suspend fun requestDriveAccess(activity: Activity): AuthOutcome {
        val client = Identity.getAuthorizationClient(activity)
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(DRIVE_APPDATA_SCOPE))
            .build()

        return try {
            suspendCancellableCoroutine { cont ->
                client.authorize(request)
                    .addOnSuccessListener { result ->
                        val outcome = when {
                            // Check for a resolution first: when consent is still needed, no
                            // access token is returned, so testing the token first would report
                            // Failed.
                            result.hasResolution() -> {
                                val sender = result.pendingIntent?.intentSender
                                // A resolution without a pending intent cannot be launched, so it
                                // is treated as Failed instead of throwing.
                                if (sender != null) AuthOutcome.NeedsConsent(sender)
                                else AuthOutcome.Failed
                            }
                            result.accessToken != null ->
                                AuthOutcome.Success(result.accessToken!!)
                            else -> AuthOutcome.Failed
                        }
                        // The cancellation handler is empty because nothing has to be released if
                        // the result arrives after cancellation.
                        cont.resume(outcome) { _, _, _ -> }
                    }
                    .addOnFailureListener {
                        // The failure cause is dropped; every error reaches the caller as the same
                        // Failed value.
                        cont.resume(AuthOutcome.Failed) { _, _, _ -> }
                    }
            }
        } catch (e: Exception) {
            // Exceptions thrown while waiting also become Failed, so this method returns a value
            // and never throws.
            AuthOutcome.Failed
        }
    }

    /**
     * Извлекает access token из результата, вернувшегося из consent-экрана.
     *
     * @param data Intent с результатом, возвращённый системой.
     * @return token или null, если токена нет или произошла ошибка.
     */
    fun extractTokenFromConsentResult(activity: Activity, data: Intent?): String? {
        return try {
            // An error in the consent result is thrown here and returned as null.
            val result = Identity.getAuthorizationClient(activity)
                .getAuthorizationResultFromIntent(data)
            result.accessToken
        } catch (e: Exception) {
            null
        }
    }
}
