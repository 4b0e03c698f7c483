package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.RowScope

private object SupportScreenComposables {
    /**
     * Both slots are empty, but separate literals give two distinct instances.
     */
    val emptyRowSlotA: @Composable RowScope.() -> Unit = {}
    val emptyRowSlotB: @Composable RowScope.() -> Unit = {}
}
