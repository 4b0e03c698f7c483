/*
 * One page of redemptions, with the loading flag, the last requested key and cursor, and any
 * failure kind.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.RedemptionPage

data class RedemptionsFeatureState(
    val content: RedemptionPage? = null,
    val loading: Boolean = false,
    val requestedKey: String? = null,
    val requestedCursor: String? = null,
    val failure: ApiFailureKind? = null,
)
