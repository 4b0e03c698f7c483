// Stands in for the Kuikly framework: the modifier chain, read by the renderer when it sets up a view.
package com.tencent.kuikly.compose.ui

interface Modifier {
    /** The elements of this chain, outermost first. */
    val elements: List<Element>

    fun then(other: Modifier): Modifier =
        if (other === Modifier) this else ModifierChain(elements + other.elements)

    interface Element : Modifier {
        override val elements: List<Element> get() = listOf(this)
    }

    companion object : Modifier {
        override val elements: List<Element> get() = emptyList()
        override fun then(other: Modifier): Modifier = other
    }
}

private data class ModifierChain(override val elements: List<Modifier.Element>) : Modifier

internal data class ZIndexElement(val zIndex: Float) : Modifier.Element

fun Modifier.zIndex(zIndex: Float): Modifier = then(ZIndexElement(zIndex))
