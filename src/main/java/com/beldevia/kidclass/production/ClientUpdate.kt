package com.beldevia.kidclass.production

/**
 * Describes one served build that is newer than the install; publishedAtEpochMillis is the
 * server's Last-Modified time.
 */
data class ClientUpdate(
    val publishedAtEpochMillis: Long,
    val apkBytes: Long,
    val publishedLabel: String,
)
