package com.beldevia.kidclass.app

data class SafeAreaInsets(
    val leftDp: Int = 0,
    val topDp: Int = 0,
    val rightDp: Int = 0,
    val bottomDp: Int = 0,
) {
    companion object {
        /**
         * All four insets default to zero, so any all-zero instance is equal to none.
         */
        val none = SafeAreaInsets()
    }
}
