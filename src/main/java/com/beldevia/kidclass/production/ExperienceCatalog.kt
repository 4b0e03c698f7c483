/*
 * Groups a subject's display texts and accent color with its ordered list of series.
 */
package com.beldevia.kidclass.production

data class ExperienceCatalog(
    val subjectSlug: String,
    val subjectTitle: String,
    val subjectShortTitle: String,
    val subjectSubtitle: String,
    val subjectAccent: String,
    val series: List<ExperienceSeries>,
)
