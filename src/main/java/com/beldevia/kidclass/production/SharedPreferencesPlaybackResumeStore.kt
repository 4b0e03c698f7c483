/*
 * Stores one playback-resume document as a string under a single preferences key.
 */
package com.beldevia.kidclass.production

import android.content.SharedPreferences

class SharedPreferencesPlaybackResumeStore(
    private val preferences: SharedPreferences,
    private val key: String = "positions",
) : PlaybackResumeStore {
    /**
     * Null means nothing has been saved yet.
     */
    override fun load(): String? = preferences.getString(key, null)

    override fun save(document: String) {
        // apply() updates memory at once, so an immediate load sees the value, but it writes to
        // disk in the background and reports no failure.
        preferences.edit().putString(key, document).apply()
    }
}
