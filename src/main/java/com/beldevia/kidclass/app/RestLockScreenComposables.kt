package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.RowScope

private object RestLockScreenComposables {
    /**
     * Draws nothing; the shared instance keeps its identity stable for callers.
     */
    val emptyRowSlot: @Composable RowScope.() -> Unit = {}
}
