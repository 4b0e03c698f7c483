/*
 * Lifecycle states a remote playback session passes through.
 */
package com.beldevia.kidclass.media

enum class RemotePlaybackBranch {
    Authorizing,
    Ready,
    Playing,
    Paused,
    Failed,
    Destroyed,
}
