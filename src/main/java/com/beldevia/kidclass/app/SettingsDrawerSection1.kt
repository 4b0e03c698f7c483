package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable

/**
 * The row never navigates itself; it only reports the chosen route through onEvent.
 */
private class SettingsDrawerSection1(
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit
) {
    @Composable
    fun Content() {
        DrawerRow(scale, "账号资料") { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Personal))) }
    }
}
