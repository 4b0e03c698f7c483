package com.beldevia.kidclass.production

/**
 * A playback position waiting to be presented once its episode loads.
 */
data class PendingPlayback(val episodeSlug: String, val positionMillis: Int)
