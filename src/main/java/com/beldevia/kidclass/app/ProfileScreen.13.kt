package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.beldevia.kidclass.production.ExperienceMediaType
import com.beldevia.kidclass.production.FavoriteItem
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.ui.Modifier

@Composable
private fun FavoritesPage(scope: BoxScope, scale: ProtoScale, state: ExperienceAppState, onEvent: (Event) -> Unit) {
    val favorites = state.favorites.content
    if (favorites == null) {
        // The reload button appears only when a failure is recorded, not while loading.
        RightPageMessage(scope, scale, if (state.favorites.loading) "正在读取收藏" else "暂时无法读取收藏", if (state.favorites.failure != null) "重新加载" else null) { onEvent(Event.RefreshFavorites) }
        return
    }
    RightPageColumn(scope, scale, "我的收藏") {
        // An empty but loaded list shows the placeholder.
        if (favorites.isEmpty()) item { favoritesEmptyItem(scale) }
        // Rows are keyed by episodeId, so each episode may appear only once in the list.
        items(favorites.size, key = { index -> favorites[index].episodeId }) { index ->
            favoritesRow(favorites[index], scale, onEvent)
        }
    }
}

fun favoriteLine(item: FavoriteItem): String {
    val type = if (item.mediaType == ExperienceMediaType.Video) "视频" else "音频"
    // Minutes are not wrapped into hours and seconds are padded to two digits, so 125 gives "2:05"
    // and 3725 gives "62:05".
    val duration = "${item.durationSeconds / 60}:${(item.durationSeconds % 60).toString().padStart(2, '0')}"
    // A null seriesTitle is dropped, so no separator is left dangling, e.g. "视频 · 2:05".
    return listOfNotNull(type, item.seriesTitle, duration).joinToString(" · ")
}

@Composable
private fun CompanyPage(scope: BoxScope, scale: ProtoScale, onEvent: (Event) -> Unit) {
    RightPageColumn(scope, scale, "企业介绍") {
        item { companyHeader(scale) }
        item { companyIntro(scale) }
        item { companyContact(scale, onEvent) }
    }
}

@Composable
fun SettingsDrawer(scope: BoxScope, scale: ProtoScale, onEvent: (Event) -> Unit) {
    DrawerShell(scope, scale, "设置", { onEvent(Event.Back) })
    {
        DrawerGroup(scale) { settingsGroupOne(scale, onEvent) } //第一组
        Spacer(Modifier.height(scale.y(46)))
        DrawerGroup(scale) { settingsGroupTwo(scale, onEvent) } //第二组
        Spacer(Modifier.height(scale.y(46)))
        DrawerGroup(scale) { settingsGroupThree(scale, onEvent) } //第三组
        Spacer(Modifier.height(scale.y(46)))
        DrawerGroup(scale) { settingsGroupFour(scale) } //第四组
        Spacer(Modifier.height(scale.y(46)))
        DrawerGroup(scale) { settingsGroupFive(scale, onEvent) } //第五组
    }
}
