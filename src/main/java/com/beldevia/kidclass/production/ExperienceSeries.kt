/*
 * Holds one titled series, its episode list, its sort position and the section it belongs to.
 */
package com.beldevia.kidclass.production

data class ExperienceSeries(
    val slug: String,
    val title: String,
    val subtitle: String,
    val contentKind: String,
    val accent: String,
    val cover: String,
    val sortOrder: Int,
    val sectionSlug: String,
    val sectionTitle: String,
    val episodes: List<ExperienceEpisode>,
)
