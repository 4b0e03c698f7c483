package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.beldevia.kidclass.production.EpisodeDetail
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

class EpisodeGridItemContent(
  private val items: List<List<EpisodeDetail>>,
  private val scale: ProtoScale,
  private val palette: SubjectPalette,
  private val subjectSlug: String,
  private val onEvent: (Event) -> Unit,
  private val favoriteIds: Set<String>,
) {
  @Composable
  operator fun invoke(
    episodeGridScope: LazyItemScope,
    episodeGridIndex: Int,
  ) {
    val episodeGridRow = items[episodeGridIndex]
    Row(horizontalArrangement = Arrangement.spacedBy(scale.x(168))) {
      // Gaps and box sizes follow scale, but each box stays at least 44 dp wide and tall.
      episodeGridRow.forEachIndexed { episodeIndex, episode ->
        Box(
          modifier = Modifier
            .width(scale.x(996).coerceAtLeast(44.dp))
            .height(scale.y(776).coerceAtLeast(44.dp)),
        ) {
          // Rows hold three episodes, so the overall index is row * 3 + column.
          val index = episodeGridIndex * 3 + episodeIndex
          // Keyed on onEvent and episode, so the callback is rebuilt only when either changes.
          val onOpen = remember(onEvent, episode) {
            { onEvent(Event.OpenEpisode(episode.slug)) }
          }
          EpisodeCard(
            scale,
            palette,
            subjectSlug,
            episode,
            index,
            onOpen)
          // Favourite state and toggling use episode.id, while opening uses episode.slug.
          val value = favoriteIds.contains(episode.id)
          val onToggleFavorite = remember(onEvent, episode) {
            { onEvent(Event.ToggleFavorite(episode.id)) }
          }
          // Drawn after the card so it sits on top, pinned top-end and moved 40 scaled units left
          // and down.
          FavoriteHeart(
            scale,
            value,
            onToggleFavorite,
            Modifier.align(Alignment.TopEnd).offset(-scale.x(40), scale.y(40)),
            false)
        }
      }
    }
  }
}
