// Stands in for the Kuikly framework: the page entry Kuikly's build would generate from the @Page classes.
package com.tencent.kuikly.core

import com.tencent.kuikly.compose.ComposeContainer
import com.tencent.kuikly.core.annotations.Page

internal object PageEntry {
    // Classes carrying @Page, by name, so this file compiles without the app.
    private val pageClasses = listOf(
        "com.beldevia.kidclass.app.BeldeviaRootPage",
    )

    /** A new instance of the page whose @Page name is [pageName], or null when none has it. */
    fun createPage(pageName: String): ComposeContainer? {
        val pageClass = pageClasses.asSequence()
            .mapNotNull { runCatching { Class.forName(it) }.getOrNull() }
            .firstOrNull { it.getAnnotation(Page::class.java)?.name == pageName }
            ?: return null
        return pageClass.getDeclaredConstructor().newInstance() as ComposeContainer
    }
}
