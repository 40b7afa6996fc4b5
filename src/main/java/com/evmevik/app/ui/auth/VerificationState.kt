/*
 * Lists the verification and session phases as a sealed hierarchy. Phases without data are
 * singleton objects, and Error carries a message plus an optional debugInfo that defaults to null.
 */
package com.evmevik.app.ui.auth

sealed class VerificationState {
    object Idle : VerificationState()
    object WaitingForCall : VerificationState()
    object ConfirmingCall : VerificationState()
    object CreatingSession : VerificationState()
    object Success : VerificationState()
    object CheckingExistingSession : VerificationState()
    object SessionExpired : VerificationState()
    data class Error(
        val message: String,
        val debugInfo: String? = null
    ) : VerificationState()
}
