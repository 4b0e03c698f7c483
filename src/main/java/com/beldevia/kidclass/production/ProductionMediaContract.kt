package com.beldevia.kidclass.production

object ProductionMediaContract {
    /**
     * Returns null when the slug has no manifest entry; otherwise the route always points at the
     * manifest's remote object key.
     */
    fun routeForGeneratedSlug(slug: String): EpisodeRouteData? {
        val manifest = RemoteMediaManifest.bySlug[slug] ?: return null
        return EpisodeRouteData(
            slug = manifest.slug,
            mediaType = manifest.mediaType,
            durationSeconds = manifest.durationSeconds,
            source = EpisodeMediaSource.Remote(manifest.objectKey)
        )
    }

    /**
     * Known slugs take the same manifest lookup as generated ones.
     */
    fun routeForKnownSlug(slug: String): EpisodeRouteData? = routeForGeneratedSlug(slug)

    fun bindAvailability(
        slug: String,
        mediaType: ExperienceMediaType,
        durationSeconds: Int,
        mediaReady: Boolean
    ): CourseBinding {
        val manifest = RemoteMediaManifest.bySlug[slug]
        if (manifest != null) {
            // Throws IllegalArgumentException when the caller's type or duration disagrees with
            // the manifest, instead of binding to different media.
            require(
                manifest.mediaType == mediaType &&
                    manifest.durationSeconds == durationSeconds
            ) { "remote media identity differs" }
            return if (mediaReady) {
                CourseBinding(
                    availability = CourseAvailability.Playable,
                    route = EpisodeRouteData(
                        slug = manifest.slug,
                        mediaType = manifest.mediaType,
                        durationSeconds = manifest.durationSeconds,
                        source = EpisodeMediaSource.Remote(manifest.objectKey)
                    )
                )
            } else {
                CourseBinding(CourseAvailability.ComingSoon, route = null)
            }
        }
        // Without a manifest entry, ready media still has no route, so it is Unavailable.
        return if (mediaReady) {
            CourseBinding(CourseAvailability.Unavailable, route = null)
        } else {
            CourseBinding(CourseAvailability.ComingSoon, route = null)
        }
    }
}
