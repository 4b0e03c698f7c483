package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.BoxScope

private object SafeAreaComposables {
    /**
     * Empty content for slots that need a BoxScope receiver.
     */
    val emptyBoxSlot: @Composable BoxScope.() -> Unit = {}
}
