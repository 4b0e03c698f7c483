/*
 * Gives the whole process one pending-playback store, backed by private shared preferences.
 * install must run before save, claim or clear, which otherwise throw IllegalStateException.
 * Repeated installs keep the first store.
 */
package com.beldevia.kidclass.production

import android.content.Context

object ProductionPlaybackResumeApi {
    private val lock = Any()
    private var store: PendingPlaybackStore? = null

    fun install(context: Context) {
        synchronized(lock) {
            if (store != null) return
            val delegate = SharedPreferencesAdapter(
                context.applicationContext.getSharedPreferences(
                    "beldevia-production-pending-playback-v1",
                    Context.MODE_PRIVATE
                )
            )
            store = PendingPlaybackStore(delegate)
        }
    }

    fun save(value: PendingPlayback) = requireStore().save(value)

    fun claim(): PendingPlayback? = requireStore().claim()

    fun clear() = requireStore().clear()

    /**
     * Reads the store under the same lock that install uses to set it.
     */
    private fun requireStore(): PendingPlaybackStore = synchronized(lock) {
        store ?: throw IllegalStateException("ProductionPlaybackResumeApi is not installed")
    }
}
