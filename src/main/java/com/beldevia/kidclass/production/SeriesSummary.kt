/*
 * Holds one series' listing data: its subject link, display text, accent, cover, sort key and
 * visible episode count.
 */
package com.beldevia.kidclass.production

data class SeriesSummary(
    val id: String,
    val subjectId: String,
    val subjectSlug: String,
    val contentKind: String,
    val slug: String,
    val title: String,
    val subtitle: String,
    val accent: String,
    val cover: String,
    val sortOrder: Int,
    val visibleEpisodeCount: Int,
)
