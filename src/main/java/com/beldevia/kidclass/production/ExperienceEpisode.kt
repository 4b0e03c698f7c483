/*
 * Holds one lesson's media kind, asset path, byte size, SHA-256 digest, duration, texts and sort
 * position.
 */
package com.beldevia.kidclass.production

data class ExperienceEpisode(
    val slug: String,
    val title: String,
    val mediaType: ExperienceMediaType,
    val assetPath: String,
    val bytes: Int,
    val sha256: String,
    val durationSeconds: Int,
    val summary: String,
    val knowledge: String,
    val sortOrder: Int,
    val assetAvailable: Boolean,
)
