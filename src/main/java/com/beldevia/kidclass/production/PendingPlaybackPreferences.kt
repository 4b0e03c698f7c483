package com.beldevia.kidclass.production

/**
 * Key-value persistence for pending playback positions.
 */
interface PendingPlaybackPreferences {
    /**
     * The nullable result tells an absent key apart from a stored value.
     */
    fun read(key: String): String?

    fun keys(): Set<String>

    /**
     * Applies a batch of removals and writes as a single unit and reports
     * whether it succeeded.
     */
    fun mutate(removals: Set<String>, writes: Map<String, String>): Boolean
}
