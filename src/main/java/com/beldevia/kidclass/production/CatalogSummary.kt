/*
 * Holds non-negative catalog counts and derives an emptiness flag and display text.
 */
package com.beldevia.kidclass.production

data class CatalogSummary(
    val subjectCount: Int,
    val seriesCount: Int,
    val placementCount: Int,
) {
    init {
        require(subjectCount >= 0 && seriesCount >= 0 && placementCount >= 0) {
            "catalog counts must be non-negative"
        }
    }

    val isEmpty: Boolean = subjectCount == 0 && seriesCount == 0 && placementCount == 0

    /**
     * Placement count affects only isEmpty; the text shows subject and series counts, such as 3
     * 个学科 · 2 个系列.
     */
    val displayText: String = if (isEmpty) {
        "课程内容正在准备中"
    } else {
        "$subjectCount 个学科 · $seriesCount 个系列"
    }
}
