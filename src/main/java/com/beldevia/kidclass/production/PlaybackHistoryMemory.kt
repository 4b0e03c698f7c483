package com.beldevia.kidclass.production

/**
 * Views marked done, plus each series' most recent episode. Kept as one
 * bounded `playback-history/v1` record in the resume store, read and
 * written under the playback resume lock.
 *
 * Only slugs known to the series lookup are kept. Caps: 2000 done / 100
 * last series; overflow evicts the oldest entry. A document over 128 KiB
 * or one that fails to parse yields no marks.
 */
object PlaybackHistoryMemory {
    const val SCHEMA = "playback-history/v1"
    const val MAX_DONE = 2000
    const val MAX_LAST = 100
    private const val MAX_DOCUMENT_LENGTH = 128 * 1024

    /** Fired on the caller's thread after every actual durable change. */
    var onChanged: (() -> Unit)? = null

    private var store: PlaybackResumeStore? = null
    private val done = LinkedHashSet<String>()
    private val last = LinkedHashMap<String, String>()
    private var seriesOf: (String) -> String? = ::manifestSeries

    fun attach(store: PlaybackResumeStore) = attach(store, ::manifestSeries)

    internal fun attach(store: PlaybackResumeStore, seriesOf: (String) -> String?) {
        val changed = playbackResumeLocked {
            this.store = store
            this.seriesOf = seriesOf
            val decoded = decode(runCatching { store.load() }.getOrNull(), seriesOf)
            // Merge in-session writes that landed before attach: the stored
            // document is the base, session entries keep their recency and
            // are then bounded by the trim below.
            val sessionDone = LinkedHashSet(done)
            val sessionLast = LinkedHashMap(last)
            done.clear()
            done += decoded.done
            last.clear()
            last.putAll(decoded.last)
            sessionDone.forEach { slug ->
                done.remove(slug)
                done += slug
            }
            sessionLast.forEach { (series, slug) ->
                last.remove(series)
                last[series] = slug
            }
            trim()
            val canonical = done.toList() == decoded.done.toList() &&
                last.toList() == decoded.last.toList()
            if (!canonical) persistLocked()
            !canonical
        }
        if (changed) onChanged?.invoke()
    }

    fun markDone(slug: String) {
        change {
            if (slug in done || seriesOf(slug) == null) return@change false
            done += slug
            trim()
            true
        }
    }

    fun isDone(slug: String): Boolean = playbackResumeLocked { slug in done }

    fun rememberLast(episodeSlug: String) {
        change {
            val series = seriesOf(episodeSlug) ?: return@change false
            if (last[series] == episodeSlug) return@change false
            last.remove(series)
            last[series] = episodeSlug
            trim()
            true
        }
    }

    /**
     * Unlike [rememberLast] this writes only a series that has no memory
     * yet; an existing entry is left untouched and keeps its recency.
     */
    fun rememberLastIfAbsent(episodeSlug: String) {
        change {
            val series = seriesOf(episodeSlug) ?: return@change false
            if (series in last) return@change false
            last[series] = episodeSlug
            trim()
            true
        }
    }

    fun lastEpisode(seriesSlug: String): String? =
        playbackResumeLocked { last[seriesSlug] }

    internal fun reset() {
        playbackResumeLocked {
            done.clear()
            last.clear()
            store = null
            seriesOf = ::manifestSeries
        }
        onChanged = null
    }

    private fun change(mutation: () -> Boolean) {
        val changed = playbackResumeLocked {
            val mutated = mutation()
            if (mutated) persistLocked()
            mutated
        }
        if (changed) onChanged?.invoke()
    }

    /** Caller holds the lock and memory actually changed. */
    private fun persistLocked() {
        val active = store ?: return
        runCatching { active.save(encode(done, last)) }
    }

    private fun trim() {
        while (done.size > MAX_DONE) done.remove(done.first())
        while (last.size > MAX_LAST) last.remove(last.keys.first())
    }

    private fun manifestSeries(slug: String): String? =
        RemoteMediaManifest.bySlug[slug]?.seriesSlug

    internal fun encode(done: Collection<String>, last: Map<String, String>): String =
        buildString {
            append(SCHEMA)
            for (slug in done) append("\ndone ").append(slug)
            for ((series, slug) in last) append("\nlast ").append(series).append(' ').append(slug)
        }

    internal class Decoded(val done: Set<String>, val last: Map<String, String>)

    /**
     * Strict decode: unknown schema, malformed line or a duplicate done or
     * series entry rejects the whole document (no marks). Entries whose
     * slug is unknown, or whose episode belongs to another series, are
     * dropped. The result is bounded to the newest 2000 done and 100 last.
     */
    internal fun decode(document: String?, seriesOf: (String) -> String?): Decoded {
        val reject = Decoded(emptySet(), emptyMap())
        if (document == null || document.length > MAX_DOCUMENT_LENGTH) return reject
        val lines = document.split('\n')
        if (lines.firstOrNull() != SCHEMA) return reject
        val seenDone = LinkedHashSet<String>()
        val seenLast = LinkedHashMap<String, String>()
        for (line in lines.drop(1)) {
            val fields = line.split(' ')
            when {
                fields.size == 2 && fields[0] == "done" && fields[1].isNotEmpty() -> {
                    if (fields[1] in seenDone) return reject
                    if (seriesOf(fields[1]) != null) seenDone += fields[1]
                }
                fields.size == 3 && fields[0] == "last" &&
                    fields[1].isNotEmpty() && fields[2].isNotEmpty() -> {
                    if (fields[1] in seenLast) return reject
                    if (seriesOf(fields[2]) == fields[1]) {
                        seenLast[fields[1]] = fields[2]
                    }
                }
                else -> return reject
            }
        }
        return Decoded(
            seenDone.toList().takeLast(MAX_DONE).toCollection(LinkedHashSet()),
            seenLast.entries.toList().takeLast(MAX_LAST)
                .associate { it.key to it.value },
        )
    }
}
