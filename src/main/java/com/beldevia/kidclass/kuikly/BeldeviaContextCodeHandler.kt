/*
 * Renders the "beldevia_root" Kuikly page into a host container through a delegator set to JVM
 * execution mode. The delegate logs unhandled page exceptions and reports each load outcome to
 * BeldeviaPageLoadProbe, tagged with the generation read when this handler was built. A probe
 * reset meant to cover this page must therefore happen before the handler is constructed.
 */
package com.beldevia.kidclass.kuikly

import android.view.ViewGroup

import com.beldevia.kidclass.kuikly.adapter.BeldeviaLogAdapter
import com.tencent.kuikly.core.render.android.context.KuiklyRenderCoreExecuteModeBase
import com.tencent.kuikly.core.render.android.exception.ErrorReason
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegatorDelegate

class BeldeviaContextCodeHandler {
    /**
     * Captured once at construction. After a later BeldeviaPageLoadProbe.reset(), this handler's
     * load results are dropped.
     */
    private val pageLoadGeneration = BeldeviaPageLoadProbe.generation()
    /**
     * Callbacks the delegator invokes; both only log or record and never rethrow.
     */
    private val delegate = object : KuiklyRenderViewBaseDelegatorDelegate {
        override fun coreExecuteModeX(): KuiklyRenderCoreExecuteModeBase {
            return KuiklyRenderCoreExecuteModeBase.JVM
        }

        override fun onUnhandledException(
            throwable: Throwable,
            errorReason: ErrorReason,
            executeMode: KuiklyRenderCoreExecuteModeBase
        ) {
            // Logs only the exception's class name, reason and mode, not its message or stack
            // trace.
            BeldeviaLogAdapter.e(
                "BeldeviaKuikly",
                "Page exception: ${throwable::class.qualifiedName ?: "unknown"}; reason=$errorReason; mode=${executeMode.mode}"
            )
        }

        override fun onPageLoadComplete(
            isSucceed: Boolean,
            errorReason: ErrorReason?,
            executeMode: KuiklyRenderCoreExecuteModeBase
        ) {
            // Recorded before logging; the probe ignores the call if its generation has moved on.
            BeldeviaPageLoadProbe.record(pageLoadGeneration, isSucceed)
            BeldeviaLogAdapter.d("BeldeviaKuikly", "Page loaded=$isSucceed; reason=$errorReason; mode=${executeMode.mode}")
        }
    }
    /**
     * Public so the host can drive the delegator directly; it is wired to the delegate above.
     */
    val delegator = KuiklyRenderViewBaseDelegator(delegate)

    fun attach(container: ViewGroup) {
        // 空 contextCode，根页面为 beldevia_root，无页面参数
        delegator.onAttach(
            container,
            "",
            "beldevia_root",
            emptyMap()
        )
    }
}
