/*
 * Fixed day-cell and task-row counts and a minimum touch size in dp for the tasks dialog.
 */
package com.beldevia.kidclass.app

object TasksDialogContract {
    const val REQUIRED_DAY_CELLS = 7
    const val REQUIRED_TASK_ROWS = 3
    const val MINIMUM_TOUCH_TARGET_DP = 44
}
