package com.beldevia.kidclass.production

data class AiConsent(
    val policyVersion: String,
    val policyUrl: String,
    val granted: Boolean,
)
