/*
 * Pairs a course's availability with an episode route that may be null.
 */
package com.beldevia.kidclass.production

data class CourseBinding(
    val availability: CourseAvailability,
    val route: EpisodeRouteData?,
)
