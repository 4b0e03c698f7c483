/*
 * Holds one subject's display text, accent and sort key.
 */
package com.beldevia.kidclass.production

data class SubjectSummary(
    val id: String,
    val slug: String,
    val title: String,
    val shortTitle: String,
    val subtitle: String,
    val accent: String,
    val sortOrder: Int,
)
