/*
 * Lists the three states a task dialog can show: loading, ready, or failure.
 */
package com.beldevia.kidclass.app

enum class TaskDialogBranch {
    Loading,
    Ready,
    Failure,
}
