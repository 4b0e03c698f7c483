package com.beldevia.kidclass.production

/** Delivers a result only while the gate still accepts the generation it was started under. */
class AuthCallbackDelivery(
    private val gate: AuthOperationGate,
) {
    fun runnable(
        generation: Long,
        result: AuthState,
        callback: (AuthState) -> Unit,
    ): Runnable = Runnable {
        // The gate is checked when the runnable runs, not when it is built.
        if (gate.accepts(generation)) {
            callback(result)
        }
    }
}
