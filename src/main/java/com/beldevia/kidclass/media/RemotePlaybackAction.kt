/*
 * Commands a session hands its caller: fetch authorization, prepare, play, pause or seek at a
 * position, or do nothing.
 */
package com.beldevia.kidclass.media

sealed interface RemotePlaybackAction {
    data class Authorize(val episodeSlug: String, val positionMillis: Int) : RemotePlaybackAction
    data class Prepare(val positionMillis: Int) : RemotePlaybackAction
    data class Play(val positionMillis: Int) : RemotePlaybackAction
    data class Pause(val positionMillis: Int) : RemotePlaybackAction
    data class Seek(val positionMillis: Int) : RemotePlaybackAction
    data object None : RemotePlaybackAction
}
