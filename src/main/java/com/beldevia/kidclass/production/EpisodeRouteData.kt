/*
 * Playback input for one episode, pairing its media type and duration with a media source;
 * initialPositionMillis is 0 when omitted.
 */
package com.beldevia.kidclass.production

data class EpisodeRouteData(
    val slug: String,
    val mediaType: ExperienceMediaType,
    val durationSeconds: Int,
    val source: EpisodeMediaSource,
    val initialPositionMillis: Int = 0,
)
