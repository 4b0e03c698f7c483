/*
 * Holds the latest safe-area insets in Compose state for readers to observe.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.mutableStateOf

object DeviceSafeArea {
    private val insetsState = mutableStateOf(SafeAreaInsets.none)

    val insets: SafeAreaInsets
        get() = insetsState.value

    fun publish(value: SafeAreaInsets) {
        // Equal values skip the write.
        if (value != insets) {
            insetsState.value = value
        }
    }
}
