package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

private class LoadMoreRedemptionsAction(
    private val scale: ProtoScale,
    private val state: ExperienceAppState,
    private val onEvent: (Event) -> Unit
) {

@Composable
    fun LazyItemScope.Content() {
        // While a load runs, the label switches to a loading text and the button is disabled, so
        // another page cannot be requested.
        RightPageAction(
            scale = scale,
            label = if (state.redemptions.loading) "加载中…" else "加载更多",
            enabled = !state.redemptions.loading,
            onClick = remember(onEvent) { { onEvent(Event.LoadMoreRedemptions) } }
        )
    }
}
