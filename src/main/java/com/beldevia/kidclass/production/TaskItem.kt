/*
 * Holds one task's progress as currentValue toward targetValue, plus reward points and completion
 * time; estimatedMinutes defaults to null.
 */
package com.beldevia.kidclass.production

data class TaskItem(
    val id: String,
    val slug: String,
    val title: String,
    val description: String?,
    val currentValue: Int,
    val targetValue: Int,
    val rewardPoints: Int,
    val completedAt: String?,
    val estimatedMinutes: Int? = null,
)
