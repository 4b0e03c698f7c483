/*
 * Runs Kuikly background tasks on a fixed pool of two daemon threads, each created with an 8 MiB
 * stack that stackSize reports back to Kuikly.
 */
package com.beldevia.kidclass.kuikly.adapter

import com.tencent.kuikly.core.render.android.adapter.IKRThreadAdapter
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object BeldeviaThreadAdapter : IKRThreadAdapter {
    private val sequence = AtomicInteger(0)
    private const val COMPOSE_STACK_SIZE_BYTES = 8L * 1024 * 1024

    /**
     * Daemon threads do not keep the JVM process alive.
     */
    private val executor = Executors.newFixedThreadPool(2) { runnable ->
        Thread(null, runnable, "kidclass-kuikly-${sequence.incrementAndGet()}", COMPOSE_STACK_SIZE_BYTES).apply {
            isDaemon = true
        }
    }

    override fun executeOnSubThread(task: () -> Unit) {
        executor.execute { task() }
    }

    override fun stackSize(): Long = COMPOSE_STACK_SIZE_BYTES
}
