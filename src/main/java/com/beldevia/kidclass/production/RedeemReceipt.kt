/*
 * Carries one redemption's id, its redeemed-at time as a string, and a list of entitlements.
 */
package com.beldevia.kidclass.production

data class RedeemReceipt(
    val redemptionId: String,
    val redeemedAt: String,
    val entitlements: List<Entitlement>,
)
