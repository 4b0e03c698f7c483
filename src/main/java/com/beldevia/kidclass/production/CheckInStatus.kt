package com.beldevia.kidclass.production

/** Seven-day check-in cycle state. */
data class CheckInStatus(
    val today: String,
    val cycleStartedOn: String,
    val completedDays: Int,
    val signedToday: Boolean,
    val rewards: List<Int>,
    val pointsBalance: Int,
    val awardedPoints: Int = 0,
) {
    /**
     * False once all seven days are complete, even when today is unsigned.
     */
    val canSign: Boolean
        get() = !signedToday && completedDays in 0..6

    /** Reward for the next day of the cycle, or 0 when [rewards] has no entry for it. */
    val nextReward: Int
        get() = rewards.getOrElse(completedDays.coerceIn(0, 6)) { 0 }

    fun isValid(): Boolean {
        // Size and range checks precede the last clause, so rewards[completedDays - 1] stays
        // within 0..6.
        return DATE.matches(today) && DATE.matches(cycleStartedOn) &&
            completedDays in 0..7 && (!signedToday || completedDays > 0) &&
            (signedToday || completedDays in 0..6) && rewards.size == 7 &&
            rewards.all { it in 0..100_000 } && pointsBalance >= 0 &&
            (awardedPoints == 0 || (signedToday && awardedPoints == rewards[completedDays - 1]))
    }

    private companion object {
        /**
         * Checks the digit shape only, not calendar validity.
         */
        val DATE = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
    }
}
