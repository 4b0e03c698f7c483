/*
 * Pairs a policy version with an affirmation flag that defaults to true.
 */
package com.beldevia.kidclass.production

data class GrantAiConsent(
    val policyVersion: String,
    val affirmed: Boolean = true,
)
