/*
 * Groups the ordered episode details of one titled series section.
 */
package com.beldevia.kidclass.production

data class SeriesSection(
    val id: String,
    val slug: String,
    val title: String,
    val sortOrder: Int,
    val episodes: List<EpisodeDetail>,
)
