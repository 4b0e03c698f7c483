@file:JvmName("LocalMediaPlayerActivityKt")

package com.beldevia.kidclass.media

import android.graphics.Color

private const val PLAYER_FALLBACK_SUBJECT = "general"

/**
 * Each entry holds base, deep and light shades. The general entry sits under
 * PLAYER_FALLBACK_SUBJECT, so a fallback lookup always finds a palette. The 0xFF literals exceed
 * Int range, so toInt() turns them into signed ARGB ints.
 */
private val PLAYER_PALETTES = mapOf(
    "chinese" to PlayerPalette(0xFFFF6466.toInt(), 0xFFE85152.toInt(), 0xFFFF7678.toInt()),
    "math" to PlayerPalette(0xFFFFB924.toInt(), 0xFFFF7E32.toInt(), 0xFFFFCB4B.toInt()),
    "english" to PlayerPalette(0xFFB35DF3.toInt(), 0xFF9B43DE.toInt(), 0xFFC77CFF.toInt()),
    "science" to PlayerPalette(0xFF5676FF.toInt(), 0xFF4952F9.toInt(), 0xFF748EFF.toInt()),
    PLAYER_FALLBACK_SUBJECT to PlayerPalette(0xFF4DC85A.toInt(), 0xFF2CAE37.toInt(), 0xFF6CD277.toInt())
)
private val PLAYER_PAGE = 0xFFFFFEFA.toInt()
private val PLAYER_INK = 0xFF343434.toInt()
private val PLAYER_STAGE_INK = 0xFF000000.toInt()
private val PLAYER_DECK = Color.rgb(30, 38, 48)
/**
 * An alpha of 238 out of 255 makes the scrim nearly opaque.
 */
private val PLAYER_DECK_SCRIM = Color.argb(238, 20, 26, 34)
private val PLAYER_DECK_TEXT = Color.argb(224, 255, 255, 255)
private val PLAYER_DECK_MUTED = Color.argb(150, 255, 255, 255)
private val PLAYER_DECK_TRACK = Color.argb(58, 255, 255, 255)
