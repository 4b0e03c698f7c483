package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class SettingsDrawerLogout(
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit,
) {
    /** 退出登录行使用 fieldRim 色。 */
    @Composable
    operator fun invoke() {
        // Keyed on onEvent, so a replaced callback gets a new lambda; otherwise DrawerRow keeps
        // the same instance.
        val onLogout = remember(onEvent) {
            { onEvent(Event.Logout) }
        }
        DrawerRow(
            scale = scale,
            label = "退出登录",
            color = StarPlanetTheme.fieldRim,
            suffixArrow = false,
            onClick = onLogout,
        )
    }
}
