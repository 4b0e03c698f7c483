/*
 * Holds one week of tasks for a subject; todayCompletedCount gives 0 when todayIndex is outside
 * days.
 */
package com.beldevia.kidclass.production

data class CurrentTasks(
    val subjectId: String,
    val subjectSlug: String,
    val periodKey: String,
    val weekStartsOn: String,
    val weekEndsOn: String,
    val items: List<TaskItem>,
    val days: List<TaskDay>,
    val todayIndex: Int,
) {
    val todayCompletedCount: Int
        get() = days.getOrNull(todayIndex)?.completedCount ?: 0
}
