package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.EpisodeDetail

class EpisodeGridItemType(
  private val items: List<List<EpisodeDetail>>,
) : Function1<Int, Any?> {
  /**
   * Reading the row first still makes an out-of-range index throw.
   */
  override fun invoke(episodeGridIndex: Int): Any? {
    // The item is only looked up; the content type is always null.
    items[episodeGridIndex]
    return null
  }
}
