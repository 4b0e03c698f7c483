package com.beldevia.kidclass.production

import android.content.SharedPreferences

/**
 * Every write is a synchronous commit, so the Boolean reports whether it reached storage.
 */
internal class AndroidStringPreferences(
    private val preferences: SharedPreferences,
) : StringPreferences {
    override fun get(key: String): String? = preferences.getString(key, null)

    override fun put(key: String, value: String): Boolean =
        preferences.edit().putString(key, value).commit()

    override fun remove(vararg keys: String): Boolean {
        val editor = preferences.edit()
        keys.forEach { editor.remove(it) }
        return editor.commit()
    }

    // The active value and the removal of the temporary one land in one commit.
    override fun replace(activeKey: String, value: String, temporaryKey: String): Boolean =
        preferences.edit().putString(activeKey, value).remove(temporaryKey).commit()
}
