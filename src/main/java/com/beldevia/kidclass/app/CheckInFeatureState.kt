/*
 * Immutable snapshot of check-in status, progress keys and messages, with a derived signing gate.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.CheckInStatus

data class CheckInFeatureState(
    val content: CheckInStatus? = null,
    val loading: Boolean = false,
    val requestedKey: String? = null,
    val pendingKey: String? = null,
    val error: String? = null,
    val notice: String? = null,
) {
    /**
     * False if content is null, loading is on, or a key is pending.
     */
    val canSign: Boolean
        get() = content?.canSign == true && !loading && pendingKey == null
}
