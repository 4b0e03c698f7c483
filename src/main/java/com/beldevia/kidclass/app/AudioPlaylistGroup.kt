package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.EpisodeDetail

/**
 * As a data class, equality compares slug, title, startIndex and every episode in the list.
 */
internal data class AudioPlaylistGroup(
    val slug: String,
    val title: String,
    val startIndex: Int,
    val episodes: List<EpisodeDetail>,
)
