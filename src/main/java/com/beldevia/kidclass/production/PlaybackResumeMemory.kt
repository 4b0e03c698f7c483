package com.beldevia.kidclass.production

internal object PlaybackResumeMemory {
    internal const val SCHEMA = "playback-resume/v1"
    private const val MINIMUM_MILLIS = 3_000
    private const val TAIL_GRACE_MILLIS = 5_000
    internal const val MAX_ENTRIES = 200
    internal const val PERSIST_STEP_MILLIS = 5_000
    private const val MAX_DOCUMENT_LENGTH = 32_768

    private var store: PlaybackResumeStore? = null
    private var knownDurationMillis: (String) -> Int? = ::manifestDurationMillis

    /**
     * `positions` and `written` are mutated together under the same `playbackResumeLock` that
     * serializes every other access; the JVM `LinkedHashMap` cannot be shared across threads
     * without it.
     */
    private val positions = LinkedHashMap<String, Int>()
    private var written: Map<String, Int> = emptyMap()

    fun attach(store: PlaybackResumeStore) = attach(store, ::manifestDurationMillis)

    internal fun attach(store: PlaybackResumeStore, durationOf: (String) -> Int?) = playbackResumeLocked {
        this.store = store
        knownDurationMillis = durationOf
        // A missing, unreadable or malformed document decodes to an empty map.
        val loaded = decode(runCatching { store.load() }.getOrNull(), durationOf)
        val sessionPositions = LinkedHashMap(positions)
        positions.clear()
        positions.putAll(loaded)
        // Positions remembered before attach win and move to the newest end.
        sessionPositions.forEach { (slug, ms) ->
            positions.remove(slug)
            positions[slug] = ms
        }
        trim()
        // Write back only when the merged map differs from what was loaded.
        if (positions == loaded) written = loaded else persistLocked()
    }

    fun remember(slug: String, positionMillis: Int, durationMillis: Int) = playbackResumeLocked {
        // Clears the slug when under 3 s or within the last 5 s of a positive duration; with
        // duration 60_000, 55_000 clears and 54_999 is stored. A duration of 0 or less applies
        // only the 3 s minimum.
        if (
            positionMillis < MINIMUM_MILLIS ||
            (durationMillis > 0 && positionMillis >= durationMillis - TAIL_GRACE_MILLIS)
        ) {
            positions.remove(slug)
        } else {
            // Removing before re-inserting moves the slug to the newest end, so trim evicts the
            // least recently updated entry.
            positions.remove(slug)
            positions[slug] = positionMillis
            trim()
        }
        if (writeDue()) persistLocked()
    }

    /** The position to resume from; 0 means play from the start (finished, or never watched). */
    fun recall(slug: String): Int = playbackResumeLocked { positions[slug] ?: 0 }

    /** Remembers a position only when none is stored for the slug yet. */
    fun rememberIfAbsent(slug: String, positionMillis: Int, durationMillis: Int) = playbackResumeLocked {
        if (positions[slug] == null) {
            remember(slug, positionMillis, durationMillis)
        }
    }

    fun forget(slug: String) = playbackResumeLocked {
        if (positions.remove(slug) != null) persistLocked()
    }

    /** Persists any change not yet written, regardless of the persist step. */
    fun flush() = playbackResumeLocked {
        if (positions != written) persistLocked()
    }

    /** Clears all positions and detaches the store. */
    internal fun reset() = playbackResumeLocked {
        positions.clear()
        written = emptyMap()
        store = null
        knownDurationMillis = ::manifestDurationMillis
    }

    private fun writeDue(): Boolean {
        // Writes when a slug is added or dropped, or a position crosses a 5 s step: 12_000 to
        // 14_999 stays in step 2 and is not written, while 15_000 reaches step 3 and is.
        if (positions.keys != written.keys) return true
        return positions.any { (slug, value) ->
            value / PERSIST_STEP_MILLIS != written.getValue(slug) / PERSIST_STEP_MILLIS
        }
    }

    private fun persistLocked() {
        val snapshot = LinkedHashMap(positions)
        // Recorded as written even when no store is attached or save throws, so flush sees no
        // difference afterwards.
        written = snapshot
        store?.let { target ->
            runCatching { target.save(encode(snapshot)) }
        }
    }

    private fun trim() {
        while (positions.size > MAX_ENTRIES) {
            // Insertion order is oldest first.
            positions.remove(positions.keys.first())
        }
    }

    /** Duration of a manifest lesson in milliseconds, or null when the slug is unknown. */
    private fun manifestDurationMillis(slug: String): Int? =
        RemoteMediaManifest.bySlug[slug]?.let { asset -> asset.durationSeconds * 1_000 }

    internal fun encode(positions: Map<String, Int>): String =
        buildString {
            append(SCHEMA)
            positions.forEach { (slug, ms) -> append('\n').append(slug).append('=').append(ms) }
        }

    internal fun decode(document: String?, durationOf: (String) -> Int?): Map<String, Int> {
        if (document == null || document.length > MAX_DOCUMENT_LENGTH) return emptyMap()
        val lines = document.split('\n')
        if (lines.firstOrNull() != SCHEMA) return emptyMap()
        val loaded = LinkedHashMap<String, Int>()
        for (line in lines.drop(1)) {
            val separator = line.indexOf('=')
            // A missing '=', an empty slug, a non-integer value or a duplicate slug discards the
            // whole document.
            if (separator <= 0) return emptyMap()
            val slug = line.substring(0, separator)
            val ms = line.substring(separator + 1).toIntOrNull() ?: return emptyMap()
            if (slug in loaded) return emptyMap()
            // Unknown slugs and positions outside the resumable range are skipped without
            // rejecting the rest.
            val known = durationOf(slug) ?: continue
            if (ms < MINIMUM_MILLIS || ms >= known - TAIL_GRACE_MILLIS) continue
            loaded[slug] = ms
        }
        if (loaded.size <= MAX_ENTRIES) return loaded
        val bounded = LinkedHashMap<String, Int>()
        // Keeps the newest 200 entries; with 250 loaded, the first 50 are dropped.
        loaded.entries.drop(loaded.size - MAX_ENTRIES).forEach { (slug, ms) ->
            bounded[slug] = ms
        }
        return bounded
    }
}
