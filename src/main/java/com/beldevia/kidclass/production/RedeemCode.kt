/*
 * Pairs a code with its idempotency key; toString masks the code.
 */
package com.beldevia.kidclass.production

data class RedeemCode(
    val code: String,
    val idempotencyKey: String,
) {
    override fun toString(): String =
        "RedeemCode(code=<redacted>, idempotencyKey=$idempotencyKey)"
}
