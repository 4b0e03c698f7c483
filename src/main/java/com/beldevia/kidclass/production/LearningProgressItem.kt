/*
 * One episode's stored progress: completion flag, resume and maximum positions in milliseconds,
 * and an update-time string.
 */
package com.beldevia.kidclass.production

data class LearningProgressItem(
    val episodeSlug: String,
    val seriesSlug: String?,
    val completed: Boolean,
    val resumePositionMs: Int,
    val maxPositionMs: Int,
    val updatedAt: String,
)
