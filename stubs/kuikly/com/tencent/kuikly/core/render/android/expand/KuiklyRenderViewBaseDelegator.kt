// Stands in for the Kuikly framework: hosts one page inside a container view for an Activity.
package com.tencent.kuikly.core.render.android.expand

import android.view.ViewGroup
import com.tencent.kuikly.compose.KuiklyComposition
import com.tencent.kuikly.compose.KuiklyLog
import com.tencent.kuikly.core.PageEntry
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.context.KuiklyRenderCoreExecuteModeBase
import com.tencent.kuikly.core.render.android.exception.ErrorReason

interface KuiklyRenderViewBaseDelegatorDelegate {
    fun coreExecuteModeX(): KuiklyRenderCoreExecuteModeBase
    fun onUnhandledException(throwable: Throwable, errorReason: ErrorReason, executeMode: KuiklyRenderCoreExecuteModeBase)
    fun onPageLoadComplete(isSucceed: Boolean, errorReason: ErrorReason?, executeMode: KuiklyRenderCoreExecuteModeBase)
}

class KuiklyRenderViewBaseDelegator(private val delegate: KuiklyRenderViewBaseDelegatorDelegate) {
    private var composition: KuiklyComposition? = null
    private var pageName = ""

    /** Creates the page named [pageName] and composes it into [container]. */
    fun onAttach(container: ViewGroup, contextCode: String, pageName: String, pageData: Map<String, Any>) {
        // In this stub, contextCode and pageData go unused, so the page never receives its page
        // data. Kuikly's delegator passes pageData on to the page it creates.
        this.pageName = pageName
        val mode = delegate.coreExecuteModeX()
        KuiklyLog.d("attach page $pageName, mode ${mode.mode}")
        val page = try {
            PageEntry.createPage(pageName)
        } catch (t: Throwable) {
            fail(t, ErrorReason.INITIALIZE)
            return
        }
        if (page == null) {
            KuiklyLog.e("no @Page named $pageName")
            delegate.onPageLoadComplete(false, ErrorReason.PAGE_NOT_FOUND, mode)
            return
        }
        val newComposition = KuiklyComposition(container, pageName) { fail(it, ErrorReason.UPDATE) }
        try {
            page.context = container.context
            page.willInit()
            newComposition.setContent(page.content ?: {})
        } catch (t: Throwable) {
            newComposition.dispose()
            fail(t, ErrorReason.INITIALIZE)
            return
        }
        composition = newComposition
        newComposition.afterFirstFrame {
            KuiklyLog.d("page $pageName loaded")
            delegate.onPageLoadComplete(true, null, mode)
        }
    }

    fun onResume() {
        KuiklyLog.d("resume page $pageName")
        composition?.resume()
    }

    fun onPause() {
        KuiklyLog.d("pause page $pageName")
        composition?.pause()
    }

    fun onDetach() {
        KuiklyLog.d("detach page $pageName")
        composition?.dispose()
        composition = null
    }

    /** The pages handle no back key of their own, so the host's default applies. */
    fun onBackPressed(): Boolean = false

    // Page code threw: the delegate and the host's exception adapter hear of it; a failure while
    // loading also ends the load.
    private fun fail(throwable: Throwable, reason: ErrorReason) {
        val mode = delegate.coreExecuteModeX()
        KuiklyLog.e("page $pageName: ${throwable::class.java.name} ($reason)")
        delegate.onUnhandledException(throwable, reason, mode)
        KuiklyRenderAdapterManager.krUncaughtExceptionHandlerAdapter?.uncaughtException(throwable)
        if (reason == ErrorReason.INITIALIZE) delegate.onPageLoadComplete(false, reason, mode)
    }
}
