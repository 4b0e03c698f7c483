/*
 * Connects the resume and history memories to one private SharedPreferences file on the first
 * install call, and ignores later calls.
 */
package com.beldevia.kidclass.production

import android.content.Context

/**
 * Installs the SharedPreferences-backed stores for playback resume and playback history, once
 * per process.
 */
object PlaybackResumePersistence {
    private val lock = Any()
    private var installed = false

    fun install(context: Context) {
        synchronized(lock) {
            // The flag is checked and set under the lock, so concurrent first calls attach the
            // stores only once.
            if (installed) return
            installed = true
            val preferences =
                context.applicationContext.getSharedPreferences(
                    "beldevia-playback-resume-v1",
                    Context.MODE_PRIVATE,
                )
            PlaybackResumeMemory.attach(SharedPreferencesPlaybackResumeStore(preferences))
            PlaybackHistoryMemory.attach(
                SharedPreferencesPlaybackResumeStore(preferences, "history"),
            )
        }
    }
}
