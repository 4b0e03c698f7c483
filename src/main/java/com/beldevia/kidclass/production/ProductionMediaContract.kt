/*
 * Turns content slugs into playback routes and course availability, using
 * RemoteMediaManifest.bySlug as the only source of routes. Every route built here takes its slug,
 * type and duration from the manifest entry, and its source is the entry's remote object key.
 */
package com.beldevia.kidclass.production

object ProductionMediaContract {
    /**
     * Returns null when the slug has no manifest entry.
     */
    fun routeForGeneratedSlug(slug: String): EpisodeRouteData? {
        val entry = RemoteMediaManifest.bySlug[slug] ?: return null
        return EpisodeRouteData(
            slug = entry.slug,
            mediaType = entry.mediaType,
            durationSeconds = entry.durationSeconds,
            source = EpisodeMediaSource.Remote(entry.objectKey)
        )
    }

    fun routeForKnownSlug(slug: String): EpisodeRouteData? = routeForGeneratedSlug(slug)

    fun bindAvailability(
        slug: String,
        mediaType: ExperienceMediaType,
        durationSeconds: Int,
        mediaReady: Boolean
    ): CourseBinding {
        val entry = RemoteMediaManifest.bySlug[slug]
        if (entry != null) {
            // A manifest entry whose media type or duration differs from the caller's values
            // throws IllegalArgumentException and nothing is bound.
            require(
                entry.mediaType == mediaType &&
                    entry.durationSeconds == durationSeconds
            ) { "remote media identity differs" }
            return if (mediaReady) {
                CourseBinding(
                    availability = CourseAvailability.Playable,
                    route = EpisodeRouteData(
                        slug = entry.slug,
                        mediaType = entry.mediaType,
                        durationSeconds = entry.durationSeconds,
                        source = EpisodeMediaSource.Remote(entry.objectKey)
                    )
                )
            } else {
                CourseBinding(CourseAvailability.ComingSoon, route = null)
            }
        }
        // Without a manifest entry, no route is given: a true mediaReady yields Unavailable and a
        // false one yields ComingSoon.
        return if (mediaReady) {
            CourseBinding(CourseAvailability.Unavailable, route = null)
        } else {
            CourseBinding(CourseAvailability.ComingSoon, route = null)
        }
    }
}
