// Stands in for the Kuikly framework: a page whose content is Compose.
package com.tencent.kuikly.compose

import android.content.Context
import androidx.compose.runtime.Composable
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.module.RouterModule

open class ComposeContainer {
    internal var content: (@Composable () -> Unit)? = null
    internal lateinit var context: Context
    private val modules = HashMap<String, Module>()

    /** Called once when the page is attached, before its content is composed. */
    open fun willInit() {}

    @Suppress("UNCHECKED_CAST")
    fun <T : Module> acquireModule(name: String): T = modules.getOrPut(name) {
        when (name) {
            RouterModule.MODULE_NAME -> RouterModule(context)
            else -> throw IllegalArgumentException("no module $name")
        }
    } as T
}

/** The page's content; composed into the render container once willInit returns. */
fun ComposeContainer.setContent(content: @Composable () -> Unit) {
    this.content = content
}
