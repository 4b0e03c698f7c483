/*
 * Holds the AI feature's state as one immutable value: consent and conversation projections,
 * answers received, the request context, any consent operation, a pending question with its
 * operation id and context, and the last failed command with its failure kind.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.AiAnswer
import com.beldevia.kidclass.production.AiConsent
import com.beldevia.kidclass.production.AiConversation
import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.AskAi

/**
 * Every field has a default, so AiFeatureState() has no answers, null optional fields and disabled
 * false; updates go through copy.
 */
data class AiFeatureState(
    val consent: FeatureProjection<AiConsent> = FeatureProjection(),
    val answers: List<AiAnswer> = emptyList(),
    val conversations: FeatureProjection<List<AiConversation>> = FeatureProjection(),
    val context: AiRequestContext? = null,
    val consentOperation: AiConsentOperation? = null,
    val pendingOperationId: String? = null,
    val pendingCommand: AskAi? = null,
    val pendingContext: AiRequestContext? = null,
    val failedCommand: AskAi? = null,
    val failure: ApiFailureKind? = null,
    val disabled: Boolean = false,
)
