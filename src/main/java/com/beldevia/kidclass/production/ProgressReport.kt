/*
 * One progress checkpoint; buildProgressRequest checks every field before sending it as JSON.
 */
package com.beldevia.kidclass.production

data class ProgressReport(
    val eventId: String,
    val playbackSessionId: String,
    val sequence: Int,
    val baseVersion: Int,
    val childProfileId: String,
    val episodeId: String,
    val positionMillis: Int,
    val eventType: String,
)
