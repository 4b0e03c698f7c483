/*
 * Holds one task row's display values: progress as currentValue of targetValue, reward points,
 * plus optional route and minutes.
 */
package com.beldevia.kidclass.app

data class TaskRowPresentation(
    val number: Int,
    val title: String,
    val description: String,
    val currentValue: Int,
    val targetValue: Int,
    val rewardPoints: Int,
    val learningRoute: AppRoute? = null,
    val estimatedMinutes: Int? = null,
)
