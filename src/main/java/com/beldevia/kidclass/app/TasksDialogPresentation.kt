/*
 * Bundles one tasks dialog's content: subject, branch, completion counts, rows and days; only
 * actions lacks a default and must be passed.
 */
package com.beldevia.kidclass.app

data class TasksDialogPresentation(
    val subjectTitle: String,
    val branch: TaskDialogBranch,
    val weeklyCompleted: Int = 0,
    val todayCompleted: Int = 0,
    val rows: List<TaskRowPresentation> = emptyList(),
    val days: List<TaskDayPresentation> = emptyList(),
    val actions: List<TaskDialogAction>,
)
