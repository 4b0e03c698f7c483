package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.foundation.layout.BoxScope

private class ProfileSettingsDrawerOverlay(
    private val scale: ProtoScale,
    private val selected: ProfileTab,
    private val onEvent: (Event) -> Unit
) {

@Composable
    fun BoxScope.Content() {
        // Events are dropped unless the Settings tab is selected; the wrapper is rebuilt only when
        // the tab or callback changes.
        SettingsDrawer(
            scale = scale,
            onEvent = remember(selected, onEvent) {
                { event -> if (selected == ProfileTab.Settings) onEvent(event) }
            }
        )
    }
}
