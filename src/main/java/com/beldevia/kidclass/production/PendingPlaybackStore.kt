/*
 * Keeps at most one pending playback (episode slug and position) as a small JSON document in
 * preferences, to be taken back once later. save checks the value against the media manifest and
 * writes it in two commits: first under a temporary key, then under the active key while dropping
 * the temporary one. claim reads both keys, wipes both and prefers the active copy. Every
 * operation holds one lock shared by all instances in the process, so saves, claims and clears
 * never interleave.
 */
package com.beldevia.kidclass.production

import org.json.JSONObject

class PendingPlaybackStore(private val preferences: PendingPlaybackPreferences) {
    fun save(value: PendingPlayback) = synchronized(PROCESS_LOCK) {
        val entry = requireGeneratedEntry(value)
        val durationMillis = entry.durationSeconds * 1_000
        // The position must lie inside the episode; for example, a 90-second entry allows 0..90000
        // ms.
        require(value.positionMillis in 0..durationMillis) { "pending playback position differs" }
        val document = JSONObject()
            .put("schema", SCHEMA)
            .put("episode_slug", value.episodeSlug)
            .put("position_millis", value.positionMillis)
            .toString()
        // The first argument lists keys to remove and the map holds keys to write. A false result
        // aborts with IllegalStateException.
        check(preferences.mutate(emptySet(), mapOf(TEMPORARY_KEY to document))) {
            "pending playback temporary commit failed"
        }
        check(preferences.mutate(setOf(TEMPORARY_KEY), mapOf(ACTIVE_KEY to document))) {
            "pending playback active commit failed"
        }
    }

    /**
     * Both keys are cleared before returning, so a value is handed out only once. A temporary copy
     * left by a save whose second commit failed is still returned when no active copy exists.
     */
    fun claim(): PendingPlayback? = synchronized(PROCESS_LOCK) {
        val active = parse(preferences.read(ACTIVE_KEY))
        val temporary = parse(preferences.read(TEMPORARY_KEY))
        clearLocked()
        active ?: temporary
    }

    fun clear() = synchronized(PROCESS_LOCK) { clearLocked() }

    private fun clearLocked() {
        check(preferences.mutate(setOf(ACTIVE_KEY, TEMPORARY_KEY), emptyMap())) {
            "pending playback clear commit failed"
        }
    }

    private fun parse(encoded: String?): PendingPlayback? {
        if (encoded == null || encoded.length !in 2..MAX_JSON_LENGTH) return null
        // Every expected field must occur exactly once in the raw text.
        if (JSON_FIELDS.any { field ->
                Regex(""""${Regex.escape(field)}"\s*:""").findAll(encoded).count() != 1
            }
        ) return null
        return try {
            val document = JSONObject(encoded)
            // Any extra or missing key rejects the document.
            if (document.keys().asSequence().toSet() != JSON_FIELDS) return null
            if (document.opt("schema") !is String || document.getString("schema") != SCHEMA) return null
            if (document.opt("episode_slug") !is String) return null
            if (document.opt("position_millis") !is Int) return null
            val candidate = PendingPlayback(
                episodeSlug = document.getString("episode_slug"),
                positionMillis = document.getInt("position_millis"),
            )
            // A stored slug no longer in the manifest, or a position outside its duration, yields
            // null rather than an error.
            val entry = RemoteMediaManifest.bySlug[candidate.episodeSlug] ?: return null
            val durationMillis = entry.durationSeconds * 1_000
            candidate.takeIf { it.positionMillis in 0..durationMillis }
        } catch (_: Exception) { null }
    }

    private companion object {
        const val SCHEMA = "pending-playback/v1"
        const val MAX_JSON_LENGTH = 2_048
        const val ACTIVE_KEY = "pending"
        const val TEMPORARY_KEY = "pending.tmp"
        val JSON_FIELDS = setOf("schema", "episode_slug", "position_millis")
        val PROCESS_LOCK = Any()
    }

    private fun requireGeneratedEntry(value: PendingPlayback): RemoteMediaEntry =
        RemoteMediaManifest.bySlug[value.episodeSlug] ?: throw IllegalArgumentException("pending playback episode differs")
}
