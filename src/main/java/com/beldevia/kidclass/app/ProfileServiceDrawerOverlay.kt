package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.foundation.layout.BoxScope

private class ProfileServiceDrawerOverlay(
    private val scale: ProtoScale,
    private val state: ExperienceAppState,
    private val selected: ProfileTab,
    private val onEvent: (Event) -> Unit
) {

@Composable
    fun BoxScope.Content() {
        // Forwards events only while the Feedback tab is selected; the filtering wrapper is
        // rebuilt only when the tab or callback changes.
        ServiceDrawer(
            scale = scale,
            state = state,
            onEvent = remember(selected, onEvent) {
                { event -> if (selected == ProfileTab.Feedback) onEvent(event) }
            }
        )
    }
}
