/*
 * Routes a system back press. The most recently pushed overlay is dismissed first; otherwise the
 * installed query decides whether the installed back action runs. State lives in this single
 * object, so install must precede use, and clear drops both callbacks and every overlay.
 */
package com.beldevia.kidclass.app

internal object SystemBack {
    private var canGoBackQuery: (() -> Boolean)? = null
    private var backAction: (() -> Unit)? = null
    private val overlays = mutableListOf<Overlay>()

    fun install(
        canGoBack: () -> Boolean,
        onBack: () -> Unit,
    ) {
        canGoBackQuery = canGoBack
        backAction = onBack
    }

    fun clear() {
        canGoBackQuery = null
        backAction = null
        overlays.clear()
    }

    /**
     * The returned Overlay is an opaque token, and popOverlay removes it by identity.
     */
    fun pushOverlay(onDismiss: () -> Unit): Any = Overlay(onDismiss).also(overlays::add)

    fun popOverlay(token: Any) {
        overlays.removeAll { it === token }
    }

    fun canGoBack(): Boolean = overlays.isNotEmpty() || canGoBackQuery?.invoke() == true

    /**
     * Returns true only when the press was consumed: an overlay was dismissed, or the query
     * returned true and an action ran.
     */
    fun onBackPressed(): Boolean {
        overlays.lastOrNull()?.let { overlay ->
            overlay.dismiss()
            return true
        }
        if (canGoBackQuery?.invoke() == true) {
            backAction?.let { action ->
                action()
                return true
            }
        }
        return false
    }

    private class Overlay(
        val dismiss: () -> Unit,
    )
}
