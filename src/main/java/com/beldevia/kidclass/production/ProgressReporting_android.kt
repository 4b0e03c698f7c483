/*
 * Turns ProgressReport values into HTTP requests and reply bodies into ProgressAck values, and
 * mints the random ids those reports carry. buildProgressRequest returns null for a malformed
 * report instead of a request; parseProgressAck never throws.
 */
package com.beldevia.kidclass.production

import java.util.UUID
import org.json.JSONObject

/**
 * ProgressSession's default event-id source; a pending report is re-sent with its existing id.
 */
fun newProgressEventId(): String = UUID.randomUUID().toString()

// Random (v4) UUID identifying one playback attempt; every checkpoint of that attempt
// reuses it.
fun newPlaybackSessionId(): String = UUID.randomUUID().toString()

/**
 * Callers must handle null: no request is produced when any field fails these checks.
 */
internal fun buildProgressRequest(accessToken: String, report: ProgressReport): HttpRequest? {
    if (
        !report.eventId.isCanonicalUuidV4Value() ||
        !report.playbackSessionId.isCanonicalUuidV4Value() ||
        !report.childProfileId.isCanonicalUuidValue() ||
        !report.episodeId.isCanonicalUuidValue() ||
        report.sequence < 0 ||
        report.baseVersion < 0 ||
        report.positionMillis < 0 ||
        report.eventType !in setOf("heartbeat", "seek", "ended")
    ) return null
    val body = JSONObject()
        .put("event_id", report.eventId)
        .put("playback_session_id", report.playbackSessionId)
        .put("sequence", report.sequence)
        .put("base_version", report.baseVersion)
        .put("child_profile_id", report.childProfileId)
        .put("episode_id", report.episodeId)
        .put("position_ms", report.positionMillis)
        .put("event_type", report.eventType)
        .toString()
        .encodeToByteArray()
    return HttpRequest(
        method = "POST",
        url = "${ProductionContract.API_ORIGIN}/api/v1/progress/events",
        accessToken = accessToken,
        body = body,
    )
}

// Any body that does not parse as an accepted ack is treated as a rejection.
internal fun parseProgressAck(body: ByteArray): ProgressAck = try {
    // A non-JSON body or missing key throws and falls through to Rejected.
    val json = JSONObject(String(body, Charsets.UTF_8))
    ProgressAck.Accepted(
        version = json.getInt("version"),
        resumePositionMillis = json.getInt("resume_position_ms"),
        completed = json.getBoolean("completed"),
    )
} catch (_: Exception) {
    ProgressAck.Rejected
}

/**
 * Parsing then reprinting must return the same string, so uppercase or short-form ids fail.
 */
internal fun String.isCanonicalUuidValue(): Boolean =
    runCatching { UUID.fromString(this).toString() }.getOrNull() == this

/**
 * Also requires version 4 and variant 2, matching ids from UUID.randomUUID.
 */
private fun String.isCanonicalUuidV4Value(): Boolean {
    val id = runCatching { UUID.fromString(this) }.getOrNull() ?: return false
    return id.toString() == this && id.version() == 4 && id.variant() == 2
}
