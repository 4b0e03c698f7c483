/*
 * Enum distinguishing FreePreview episodes from EntitlementRequired ones.
 */
package com.beldevia.kidclass.production

enum class EpisodeAccessPolicy {
    FreePreview,
    EntitlementRequired,
}
