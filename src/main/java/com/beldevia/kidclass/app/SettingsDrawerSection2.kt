package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable

/**
 * All three rows open the same Profile route and differ only by tab.
 */
private class SettingsDrawerSection2(
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit
) {
    @Composable
    fun Content() {
        DrawerRow(scale, "兑换记录") { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Redemptions))) }

        // Dividers sit only between rows, so none follows the last.
        DrawerDivider(scale)

        DrawerRow(scale, "我的收藏") { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Favorites))) }

        DrawerDivider(scale)

        DrawerRow(scale, "企业介绍") { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Company))) }
    }
}
