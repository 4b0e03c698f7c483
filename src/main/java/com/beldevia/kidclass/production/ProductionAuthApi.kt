/*
 * Runs the sign-in operations (requesting an OTP, verifying it, refreshing and logging out) one at
 * a time on a background thread and delivers each resulting AuthState on the main thread. install
 * must run before anything else: it builds the one shared client, and every other call except
 * accessTokenOrNull throws if that client is missing. dispatch takes a gate snapshot when the call
 * is made and turns a thrown exception into a Failed state. If the gate no longer accepts that
 * snapshot once the work finishes, dispatch clears the local session again and reports LoggedOut.
 */
package com.beldevia.kidclass.production

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object ProductionAuthApi {
    /**
     * A single thread runs queued operations in submission order. The daemon flag keeps it from
     * holding the process open.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "beldevia-production-auth").apply { isDaemon = true }
    }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val lock = Any()
    private val operationGate = AuthOperationGate()
    private val callbackDelivery = AuthCallbackDelivery(operationGate)
    /**
     * Reads and writes hold lock. Once install sets it, it is never cleared.
     */
    private var client: ProductionAuthClient? = null

    fun install(context: Context) {
        synchronized(lock) {
            // Repeat installs do nothing. applicationContext is used so the client keeps no
            // Activity alive.
            if (client == null) {
                client = ProductionAuthClient(
                    AuthHttpExchange(::executeProductionAuthRequest),
                    buildProductionSessionStore(context.applicationContext),
                )
            }
        }
    }

    fun requestOtp(phoneE164: String, callback: (AuthState) -> Unit) {
        dispatch(callback) { requireClient().requestOtp(phoneE164) }
    }

    fun verifyOtp(
        phoneE164: String,
        code: String,
        deviceId: String,
        callback: (AuthState) -> Unit,
    ) {
        // A new sign-in may be another account: its child profile is looked up afresh.
        ProductionProgressApi.forgetChildProfileId()
        dispatch(callback) { requireClient().verifyOtp(phoneE164, code, deviceId) }
    }

    fun refresh(callback: (AuthState) -> Unit) {
        dispatch(callback) { requireClient().refresh() }
    }

    fun logout(callback: (AuthState) -> Unit) {
        dispatch(callback) { requireClient().logout() }
    }

    /**
     * Returns null, instead of throwing, when install has not run.
     */
    fun accessTokenOrNull(): String? =
        synchronized(lock) { client }?.accessTokenOrNull()

    fun invalidateLocalSession() {
        // The gate is invalidated before the session is cleared, so an operation still running
        // fails its check in dispatch.
        operationGate.invalidate()
        requireClient().invalidateLocalSession()
    }

    fun deviceId(): String = requireClient().deviceId()

    private fun requireClient(): ProductionAuthClient =
        synchronized(lock) { client } ?: error("ProductionAuthApi is not installed")

    private fun dispatch(
        callback: (AuthState) -> Unit,
        operation: () -> AuthState,
    ) {
        // The snapshot is taken on the caller's thread at queue time, so an invalidation that
        // lands before the task even starts still counts.
        val snapshot = operationGate.snapshot()
        executor.execute {
            var state = try {
                operation()
            } catch (e: Exception) {
                // Only Exception is caught. An Error escapes on the executor thread, and no
                // callback is posted.
                AuthState.Failed("登录服务暂不可用，请稍后再试")
            }
            // An operation that outlived a local invalidation must not restore the session.
            if (!operationGate.accepts(snapshot)) {
                requireClient().invalidateLocalSession()
                state = AuthState.LoggedOut
            }
            mainHandler.post(callbackDelivery.runnable(snapshot, state, callback))
        }
    }
}
