package com.beldevia.kidclass.production

import android.content.Context
import android.content.SharedPreferences

/**
 * The subject-home tab a kid last used, remembered across launches. The
 * value is one of the known subject slugs ("chinese", "math", "english",
 * "science", "general").
 */
object LastSubjectStore {
    private const val KEY = "subject.slug"
    private val allowed = setOf("chinese", "math", "english", "science", "general")

    private var preferences: SharedPreferences? = null

    fun install(context: Context) {
        // Only the first install takes effect, so later calls are no-ops.
        if (preferences == null) {
            // The application context keeps the store from holding on to an Activity.
            preferences = context.applicationContext.getSharedPreferences(
                "beldevia-last-subject-v1",
                Context.MODE_PRIVATE
            )
        }
    }

    /**
     * Returns null until install has run.
     */
    fun subjectSlug(): String? {
        val stored = preferences?.getString(KEY, null) ?: return null
        // A stored value outside the allowed set reads as null, not as a subject.
        return stored.takeIf(allowed::contains)
    }

    fun save(slug: String) {
        // Reject an unrecognized slug outright so it never overwrites the
        // remembered choice.
        if (slug !in allowed) return
        val prefs = preferences ?: return
        // Skips the write when the slug is already stored.
        if (prefs.getString(KEY, null) == slug) return
        prefs.edit().putString(KEY, slug).apply()
    }
}
