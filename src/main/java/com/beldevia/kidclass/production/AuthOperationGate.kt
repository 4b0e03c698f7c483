package com.beldevia.kidclass.production

/** Generation counter: invalidating it makes results from earlier snapshots stale. */
class AuthOperationGate {
    private var generation = 1L

    @Synchronized
    fun snapshot(): Long = generation

    @Synchronized
    fun invalidate() {
        // Throws instead of wrapping past Long.MAX_VALUE, so each generation stays unique.
        check(generation < Long.MAX_VALUE) { "auth operation generation is exhausted" }
        generation++
    }

    @Synchronized
    fun accepts(snapshot: Long): Boolean = snapshot == generation
}
