/*
 * Plain totals of points, started and completed episodes, learning minutes and active
 * entitlements.
 */
package com.beldevia.kidclass.production

data class LearningSummary(
    val pointsBalance: Int,
    val startedEpisodes: Int,
    val completedEpisodes: Int,
    val learningMinutes: Int,
    val activeEntitlementCount: Int,
)
