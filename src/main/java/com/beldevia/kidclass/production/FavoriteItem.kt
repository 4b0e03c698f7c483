/*
 * Describes one saved episode; the series, section and subject fields may be null.
 */
package com.beldevia.kidclass.production

data class FavoriteItem(
    val episodeId: String,
    val slug: String,
    val title: String,
    val mediaType: ExperienceMediaType,
    val durationSeconds: Int,
    val seriesSlug: String?,
    val seriesTitle: String?,
    val sectionSlug: String?,
    val subjectSlug: String?,
    val available: Boolean,
    val createdAt: String,
)
