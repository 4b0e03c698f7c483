/*
 * Lists the two actions a task dialog offers: retry or close.
 */
package com.beldevia.kidclass.app

enum class TaskDialogAction {
    Retry,
    Close,
}
