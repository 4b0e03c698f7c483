/*
 * Backs PendingPlaybackPreferences with one Android SharedPreferences file.
 */
package com.beldevia.kidclass.production

import android.content.SharedPreferences

internal class SharedPreferencesAdapter(
    private val preferences: SharedPreferences,
) : PendingPlaybackPreferences {
    /**
     * Returns null when the key is absent.
     */
    override fun read(key: String): String? = preferences.getString(key, null)

    /**
     * All edits go through one editor and are committed synchronously. The result is commit's
     * success flag. A key in both removals and writes ends up written, because putString replaces
     * the earlier pending removal.
     */
    override fun mutate(removals: Set<String>, writes: Map<String, String>): Boolean {
        val editor = preferences.edit()
        for (key in removals) {
            editor.remove(key)
        }
        writes.forEach(editor::putString)
        return editor.commit()
    }

    /**
     * Lists keys of all stored entries, including non-string ones.
     */
    override fun keys(): Set<String> = preferences.all.keys
}
