package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

private class RetryRedemptionsAction(
    private val scale: ProtoScale,
    private val state: ExperienceAppState,
    private val onEvent: (Event) -> Unit
) {

@Composable
    fun LazyItemScope.Content() {
        // Disabled while redemptions are loading, so a retry cannot be sent again before the
        // current load finishes.
        RightPageAction(
            scale = scale,
            label = "重试加载",
            enabled = !state.redemptions.loading,
            onClick = remember(onEvent) { { onEvent(Event.RetryRedemptions) } }
        )
    }
}
