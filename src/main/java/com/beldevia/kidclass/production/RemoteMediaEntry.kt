package com.beldevia.kidclass.production

/**
 * Describes one remote media file by slug, series and subject, along with its duration, byte size,
 * sha256 digest, MIME type and object key.
 */
data class RemoteMediaEntry(
    val slug: String,
    val seriesSlug: String,
    val subjectSlug: String,
    val title: String,
    val mediaType: ExperienceMediaType,
    val durationSeconds: Int,
    val bytes: Long,
    val sha256: String,
    val mimeType: String,
    val objectKey: String,
)
