package com.beldevia.kidclass.app

/**
 * Each value is one exclusive choice: a minute count, an episode count, or Off with no amount.
 */
private sealed interface SleepPick {
    data class Minutes(val minutes: Long) : SleepPick
    data class Episodes(val count: Int) : SleepPick
    data object Off : SleepPick
}
