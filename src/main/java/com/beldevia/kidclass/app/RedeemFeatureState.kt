/*
 * Immutable snapshot of one redeem flow: the code entered, the receipt, a pending operation id,
 * the confirming flag and failure details.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.RedeemCode
import com.beldevia.kidclass.production.RedeemReceipt

data class RedeemFeatureState(
    val command: RedeemCode? = null,
    val receipt: RedeemReceipt? = null,
    val pendingOperationId: String? = null,
    val confirming: Boolean = false,
    val failure: ApiFailureKind? = null,
    val failureCode: String? = null,
) {
    /**
     * Shows only whether a command exists, never its value, and leaves failureCode out.
     */
    override fun toString(): String =
        "RedeemFeatureState(command=${if (command == null) "null" else "<redacted>"}, receipt=$receipt, pendingOperationId=$pendingOperationId, confirming=$confirming, failure=$failure)"
}
