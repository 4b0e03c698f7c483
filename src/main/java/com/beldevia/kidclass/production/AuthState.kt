/*
 * Closed set of login flow states, from session restore through code request and verification to
 * authenticated, revoked or failed.
 */
package com.beldevia.kidclass.production

sealed interface AuthState {
    data object Restoring : AuthState
    data object LoggedOut : AuthState
    data object RequestingCode : AuthState
    data class AwaitingCode(val expiresInSeconds: Int) : AuthState
    data object Verifying : AuthState
    data object Authenticated : AuthState
    data object Revoked : AuthState
    data class Failed(val message: String) : AuthState
}
