package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.beldevia.kidclass.production.FavoriteItem
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.text.font.FontWeight

/** 收藏列表项：一整张胶囊块 = blob(40,40,40,40)，块内含左标题、右动作与收藏心。 */
internal class FavoriteListItem(
    private val items: List<FavoriteItem>,
    private val scale: ProtoScale,
    private val onEvent: (ClassEvent) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be below items.size, so the lazy list has to use this same list's size as its
        // item count.
        val item = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().background(StarPlanetTheme.page, scale.blob(40, 40, 40, 40)).padding(scale.x(40)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column only the width left after the fixed 300-unit
            // action and the heart, so long titles wrap to two lines instead of pushing them out.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(item.title, color = StarPlanetTheme.ink, fontSize = scale.text(56, 10), fontWeight = FontWeight.Bold, maxLines = 2)
                Text(favoriteLine(item), color = StarPlanetTheme.muted, fontSize = scale.text(44, 9))
            }
            Spacer(modifier = Modifier.width(scale.x(30)))
            // Label and enabled state both come from item.available, so an unavailable item shows
            // a disabled "暂不可用".
            val actionText = if (item.available) "去学习" else "暂不可用"
            val actionEnabled = item.available
            val actionWidth = scale.x(300)
            // 收藏行"去学习"：把整条 item 带回
            val onAction = remember(onEvent, item) {
                FavoriteItemAction(onEvent, item)
            }
            RightPageAction(scale = scale, text = actionText, enabled = actionEnabled, width = actionWidth, onTapListener = onAction)
            Spacer(modifier = Modifier.width(scale.x(30)))
            val onToggleFavorite = remember(onEvent, item) {
                FavoriteHeartToggle(onEvent, item)
            }
            // 已收藏一律实心❤️
            FavoriteHeart(scale = scale, favorite = true, onTapListener = onToggleFavorite, animated = false)
        }
    }
}
