@file:JvmName("AvatarStoreKt")

package com.beldevia.kidclass.production

const val AVATAR_CUSTOM = -2

/** Versioned source URI of the custom avatar, or null when no custom avatar version is stored. */
fun customAvatarSource(): String? {
    val version = AvatarStore.customAvatarVersion()
    // Each bump yields a distinct URI, e.g. v=3 after three bumps.
    return if (version <= 0) null else "avatar://custom?v=$version"
}
