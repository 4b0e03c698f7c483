package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.RowScope

private object AudioScreenComposables {
    /**
     * Draws nothing; one shared instance keeps the lambda identity stable.
     */
    val audioRowSlot: @Composable RowScope.() -> Unit = {}
}
