/*
 * Groups an operation id, two slugs and an AppRoute into one immutable record compared by value.
 */
package com.beldevia.kidclass.app

data class SeriesRequestContext(
    val operationId: String,
    val slug: String,
    val subjectSlug: String,
    val route: AppRoute,
)
