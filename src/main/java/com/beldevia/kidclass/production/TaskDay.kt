/*
 * Pairs a date string with the number of items completed on it.
 */
package com.beldevia.kidclass.production

data class TaskDay(
    val date: String,
    val completedCount: Int,
)
