/*
 * Sealed, so a when over Local and Remote needs no else branch.
 */
package com.beldevia.kidclass.production

sealed interface EpisodeMediaSource {
    data class Local(val assetPath: String) : EpisodeMediaSource
    data class Remote(val objectKey: String) : EpisodeMediaSource
}
