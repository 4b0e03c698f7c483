/*
 * Immutable audio playback state tagged with the slug of its episode.
 */
package com.beldevia.kidclass.production

data class AudioPlaybackSnapshot(
    val slug: String? = null,
    val preparing: Boolean = false,
    val playing: Boolean = false,
    val positionMillis: Int = 0,
    val durationMillis: Int = 0,
    val failed: Boolean = false,
) {
    /**
     * Null never matches, even when slug is null too.
     */
    fun owns(episodeSlug: String?): Boolean = episodeSlug != null && slug == episodeSlug
}
