/*
 * Module-internal record of one weekly task's suffix, texts, and integer target and reward.
 */
package com.beldevia.kidclass.production

internal data class ExpectedWeeklyTask(
    val suffix: String,
    val title: String,
    val description: String,
    val target: Int,
    val reward: Int,
)
