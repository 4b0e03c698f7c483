/*
 * Pairs a redeem failure message with a flag marking it retryable.
 */
package com.beldevia.kidclass.app

data class RedeemFailure(
    val message: String,
    val retryable: Boolean,
)
