/*
 * Describes one feedback submission and fills in version, platform and idempotency key by default.
 */
package com.beldevia.kidclass.production

data class SubmitFeedback(
    val category: String,
    val body: String,
    val clientVersion: String = productionClientVersion(),
    val platform: String ="android",
    val idempotencyKey: String = newFeedbackIdempotencyKey(),
) {
    /**
     * Hides the feedback body from string output.
     */
    override fun toString(): String =
        "SubmitFeedback(category=$category, body=<redacted>, clientVersion=$clientVersion, platform=$platform, idempotencyKey=$idempotencyKey)"
}
