package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.ui.Modifier

private object QuestionsScreenComposables {
    /**
     * A full-size box tinted with ASK_SCRIM; it only draws colour and sets no click or input
     * handling.
     */
    val scrimBackdrop: @Composable BoxScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxSize()
                .background(ASK_SCRIM)
        )
    }
    val emptyRowSlot: @Composable RowScope.() -> Unit = {}
}
