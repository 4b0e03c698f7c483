package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.EpisodeDetail

import java.util.Comparator

import kotlin.comparisons.compareValues

public class ExperienceAppStateSelectEpisodeLambda13Comparator<T> : Comparator<T> {
  /**
   * Orders by EpisodeDetail.sortOrder; elements of any other type fail the cast.
   */
  override fun compare(a: T, b: T): Int = compareValues((a as EpisodeDetail).sortOrder, (b as
      EpisodeDetail).sortOrder)
}
