// Stands in for the Kuikly framework: why a page failed.
package com.tencent.kuikly.core.render.android.exception

enum class ErrorReason {
    /** The page name resolves to no @Page class. */
    PAGE_NOT_FOUND,
    /** Page code threw while the page was created or first composed. */
    INITIALIZE,
    /** Page code threw later: recomposition, effects or an event handler. */
    UPDATE,
}
