package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.SeriesSummary

import java.util.Comparator

import kotlin.comparisons.compareValues

public class ExperienceAppStateMediaSeriesComparator<T> : Comparator<T> {
  /**
   * Orders by SeriesSummary.sortOrder; elements of any other type fail the cast.
   */
  override fun compare(a: T, b: T): Int = compareValues((a as SeriesSummary).sortOrder, (b as
      SeriesSummary).sortOrder)
}
