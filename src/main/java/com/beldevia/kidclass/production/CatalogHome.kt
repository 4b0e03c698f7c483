/*
 * Pairs a list of subject summaries with a list of series summaries.
 */
package com.beldevia.kidclass.production

data class CatalogHome(
    val subjects: List<SubjectSummary>,
    val series: List<SeriesSummary>,
)
