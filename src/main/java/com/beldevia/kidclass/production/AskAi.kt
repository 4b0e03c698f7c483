package com.beldevia.kidclass.production

/**
 * seriesId and episodeId are optional; the text is sent as typed.
 */
data class AskAi(
    val idempotencyKey: String,
    val childProfileId: String,
    val subjectId: String,
    val seriesId: String?,
    val episodeId: String?,
    val text: String,
)
