package com.beldevia.kidclass.production

/**
 * Pairs a series summary with its list of sections.
 */
data class SeriesDetail(
    val summary: SeriesSummary,
    val sections: List<SeriesSection>,
)
