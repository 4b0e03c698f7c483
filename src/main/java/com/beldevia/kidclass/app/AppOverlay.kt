/*
 * Closed set of overlays: none, a text message, or one subject's tasks.
 */
package com.beldevia.kidclass.app

sealed interface AppOverlay {
    data object None : AppOverlay
    data class Message(val text: String) : AppOverlay
    data class Tasks(val subjectSlug: String) : AppOverlay
}
