/*
 * Holds a validated, expiring playback URL for one episode. toString leaves out the URL and the
 * expiry so neither appears in logs.
 */
package com.beldevia.kidclass.production

data class PlaybackAuthorization(
    val episodeSlug: String,
    val mediaType: ExperienceMediaType,
    val durationSeconds: Int,
    val url: String,
    val expiresAtEpochSeconds: Long,
) {
    override fun toString(): String =
        "PlaybackAuthorization(episodeSlug=$episodeSlug, mediaType=$mediaType, " +
            "durationSeconds=$durationSeconds, authorization=<redacted>)"
}
