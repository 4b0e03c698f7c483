/*
 * Persists a chosen avatar index and a custom-avatar version counter in private shared
 * preferences. install must run first: before it, every read returns its default and every write
 * is dropped.
 */
package com.beldevia.kidclass.production

import android.content.Context
import android.content.SharedPreferences

/** Locally selected child-card avatar. `-1` means no valid selection is stored. */
object AvatarStore {
    private const val KEY = "profile.avatar.index"
    private const val KEY_CUSTOM_VERSION = "profile.avatar.custom.version"
    private var preferences: SharedPreferences? = null

    fun install(context: Context) {
        if (preferences == null) {
            preferences = context.applicationContext
                .getSharedPreferences("beldevia-avatar-v1", Context.MODE_PRIVATE)
        }
    }

    fun avatarIndex(): Int {
        val value = preferences?.getInt(KEY, -1) ?: -1
        // Only 0..7 or AVATAR_CUSTOM pass; any other stored value, such as 8, reads back as -1.
        return value.takeIf { it in 0 until 8 || it == AVATAR_CUSTOM } ?: -1
    }

    fun saveAvatarIndex(value: Int) {
        if (value in 0 until 8 || value == AVATAR_CUSTOM) {
            preferences?.edit()?.putInt(KEY, value)?.commit()
        }
    }

    fun customAvatarVersion(): Int = preferences?.getInt(KEY_CUSTOM_VERSION, 0)?.coerceAtLeast(0) ?: 0

    fun bumpCustomAvatar() {
        // Each call stores the current version plus one, so two calls on a fresh store make
        // customAvatarSource return v=2.
        preferences?.edit()?.putInt(KEY_CUSTOM_VERSION, customAvatarVersion() + 1)?.commit()
    }
}

const val AVATAR_CUSTOM = -2

/** Versioned source URI of the custom avatar, or null when no custom avatar version is stored. */
fun customAvatarSource(): String? {
    val version = AvatarStore.customAvatarVersion()
    return if (version <= 0) null else "avatar://custom?v=$version"
}
