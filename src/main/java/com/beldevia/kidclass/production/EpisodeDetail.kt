/*
 * Immutable record bundling one episode's descriptive text, duration, order, availability,
 * optional route and access policy.
 */
package com.beldevia.kidclass.production

/**
 * Omitting accessPolicy yields FreePreview, and route may be null, so readers must handle an
 * episode without route data.
 */
data class EpisodeDetail(
    val id: String,
    val slug: String,
    val title: String,
    val mediaType: ExperienceMediaType,
    val durationSeconds: Int,
    val summary: String,
    val knowledge: String,
    val sortOrder: Int,
    val availability: CourseAvailability,
    val route: EpisodeRouteData?,
    val accessPolicy: EpisodeAccessPolicy = EpisodeAccessPolicy.FreePreview,
)
