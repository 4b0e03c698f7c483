/*
 * Holds one day's display data: its label, completed count, and whether it is today.
 */
package com.beldevia.kidclass.app

data class TaskDayPresentation(
    val label: String,
    val completedCount: Int,
    val isToday: Boolean,
)
