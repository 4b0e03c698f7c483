package com.beldevia.kidclass.production

/**
 * Private, so it is visible only within this file.
 */
private data class ExpectedWeeklyTask(
    val suffix: String,
    val title: String,
    val description: String,
    val target: Int,
    val reward: Int,
)
