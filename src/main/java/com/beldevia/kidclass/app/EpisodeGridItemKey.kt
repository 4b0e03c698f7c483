package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.EpisodeDetail

class EpisodeGridItemKey(
  private val key: (Int, List<EpisodeDetail>) -> Any,
  private val items: List<List<EpisodeDetail>>,
) : Function1<Int, Any> {
  /**
   * The row is read before key runs, so an out-of-range index throws first.
   */
  override fun invoke(episodeGridIndex: Int): Any = key(episodeGridIndex, items[episodeGridIndex])
}
