package com.beldevia.kidclass.media

import com.beldevia.kidclass.production.ExperienceEpisode

/**
 * A bundled episode whose manifest, binding, digest and length all checked out.
 */
data class VerifiedAsset(
    val episode: ExperienceEpisode,
    val contentVersion: String,
)
