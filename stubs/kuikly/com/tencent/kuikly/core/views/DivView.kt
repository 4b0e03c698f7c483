// Stands in for the Kuikly framework: a plain container view of the Kuikly DSL and its events.
package com.tencent.kuikly.core.views

class ClickParams(val x: Float, val y: Float)

class ViewEvent {
    internal var clickHandler: ((ClickParams) -> Unit)? = null

    fun click(handler: (ClickParams) -> Unit) {
        clickHandler = handler
    }
}

open class DivView {
    val viewEvent = ViewEvent()
}
