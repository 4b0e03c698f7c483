// Stands in for the Kuikly framework: page modules, got by name through ComposeContainer.acquireModule.
package com.tencent.kuikly.core.module

import android.content.Context
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager

abstract class Module(internal val context: Context)

/** Opens and closes pages through the host's router adapter. */
class RouterModule(context: Context) : Module(context) {
    fun openPage(pageName: String, pageData: JSONObject) {
        KuiklyRenderAdapterManager.krRouterAdapter?.openPage(context, pageName, org.json.JSONObject(pageData.toString()))
    }

    fun closePage() {
        KuiklyRenderAdapterManager.krRouterAdapter?.closePage(context)
    }

    companion object {
        const val MODULE_NAME = "KRRouterModule"
    }
}
