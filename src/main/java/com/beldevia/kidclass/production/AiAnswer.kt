package com.beldevia.kidclass.production

/**
 * conversationId is null exactly when the answer was not persisted.
 */
data class AiAnswer(
    val conversationId: String?,
    val answer: String,
    val persisted: Boolean,
    val replayed: Boolean,
)
