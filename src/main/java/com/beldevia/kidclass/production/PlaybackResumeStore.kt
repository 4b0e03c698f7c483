package com.beldevia.kidclass.production

/**
 * Durable storage for a single playback-resume document; `load` returns null when nothing has
 * been saved yet.
 */
interface PlaybackResumeStore {
    /**
     * Attach also treats an exception thrown here like a missing document.
     */
    fun load(): String?
    fun save(document: String)
}
