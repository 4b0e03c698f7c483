/*
 * Keeps the latest page-load result and a generation counter in a single atomic reference, so
 * reset, record and read always see a consistent pair.
 */
package com.beldevia.kidclass.kuikly

import java.util.concurrent.atomic.AtomicReference

object BeldeviaPageLoadProbe {
    private data class State(val generation: Long, val loadResult: Boolean?)

    private val state = AtomicReference(State(generation = 0L, loadResult = null))

    fun reset() {
        /**
         * Example: at generation 3, reset gives 4 and clears the result, and a later record(3,
         * true) leaves it null.
         */
        state.updateAndGet { previous -> State(previous.generation + 1L, loadResult = null) }
    }

    fun generation(): Long = state.get().generation

    fun record(generation: Long, isSucceed: Boolean) {
        state.updateAndGet { previous ->
            if (previous.generation == generation) {
                previous.copy(loadResult = isSucceed)
            } else {
                previous
            }
        }
    }

    fun result(): Boolean? = state.get().loadResult
}
