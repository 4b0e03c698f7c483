package com.beldevia.kidclass.app

/**
 * Holds the same 44 as ProtoScale.MINIMUM_TOUCH_TARGET_DP, so change both together.
 */
object QuestionsScreenContract {
    /** Minimum tap target size in dp. */
    const val MINIMUM_TOUCH_TARGET_DP = 44
}
