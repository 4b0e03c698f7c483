/*
 * Resolves a cover value to an image URI or a fallback, and records each slug's prefetch outcome
 * in Compose state so that readers recompose when the outcome arrives.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.mutableStateOf

import com.beldevia.kidclass.production.CoverImageStore

object CoverImages {
    private val known = mutableStateOf<Map<String, Boolean>>(emptyMap())

    fun source(cover: String?, fallback: String): String {
        // A null cover or a value that is not a slug returns the fallback without touching state.
        val slug = cover?.takeIf(CoverImageStore::isCoverSlug) ?: return fallback
        // Reading the known state lets callers re-render once a prefetch reports this slug's availability.
        return when (known.value[slug]) {
            true -> CoverImageStore.uri(slug)
            false -> fallback
            null -> {
                if (CoverImageStore.isCached(slug)) CoverImageStore.uri(slug)
                else {
                    CoverImageStore.prefetch(slug) { ok -> known.value = known.value + (slug to ok) }
                    fallback
                }
            }
        }
    }

    /**
     * Forgets all recorded outcomes, so slugs are looked up again.
     */
    internal fun reset() {
        known.value = emptyMap()
    }
}
