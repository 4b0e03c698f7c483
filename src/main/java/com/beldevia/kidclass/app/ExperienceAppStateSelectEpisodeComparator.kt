package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.SeriesSection

import java.util.Comparator

import kotlin.comparisons.compareValues

public class ExperienceAppStateSelectEpisodeComparator<T> : Comparator<T> {
  /**
   * Orders by SeriesSection.sortOrder; elements of any other type fail the cast.
   */
  override fun compare(a: T, b: T): Int = compareValues((a as SeriesSection).sortOrder, (b as
      SeriesSection).sortOrder)
}
