/*
 * Logs each renderer exception through BeldeviaLogAdapter and records it with CrashReporter.
 */
package com.beldevia.kidclass.kuikly.adapter

import com.beldevia.kidclass.production.CrashReporter
import com.tencent.kuikly.core.render.android.adapter.IKRUncaughtExceptionHandlerAdapter

/** Logs renderer-originated exceptions and forwards them to the crash reporter. */
object BeldeviaExceptionAdapter : IKRUncaughtExceptionHandlerAdapter {
    override fun uncaughtException(throwable: Throwable) {
        // Only the class name is logged; anonymous or local classes have none and show as
        // "unknown".
        BeldeviaLogAdapter.e("BeldeviaKuikly", "Renderer exception: ${throwable::class.qualifiedName ?: "unknown"}")
        CrashReporter.record("error", throwable)
    }
}
