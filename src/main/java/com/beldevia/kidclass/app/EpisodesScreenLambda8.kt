package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.EpisodeDetail
import com.tencent.kuikly.compose.foundation.lazy.LazyListScope

/**
 * Passes the captured screen state and the list scope on to episodesScreenLazyContent, which fills
 * the list.
 */
class EpisodesScreenLambda8(
  val list: List<List<EpisodeDetail>>,
  val scale: ProtoScale,
  val palette: SubjectPalette,
  val subjectSlug: String,
  val onEvent: (Event) -> Unit,
  val favoriteIds: Set<String>,
) : Function1<LazyListScope, Unit> {
  override fun invoke(episodesScreenContent: LazyListScope) {
    episodesScreenLazyContent(
      list,
      scale,
      palette,
      subjectSlug,
      onEvent,
      favoriteIds,
      episodesScreenContent)
  }
}
