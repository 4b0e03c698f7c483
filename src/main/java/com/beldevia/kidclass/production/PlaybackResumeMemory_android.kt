/*
 * Serializes every access to playback resume state through one shared monitor lock.
 */
package com.beldevia.kidclass.production

private const val POSITIONS_KEY = "positions"
private const val HISTORY_KEY = "history"

private val playbackResumeLock = Any()

fun <T> playbackResumeLocked(block: () -> T): T = synchronized(playbackResumeLock) { block() }
