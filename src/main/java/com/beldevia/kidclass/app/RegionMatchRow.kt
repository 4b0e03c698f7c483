package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.beldevia.kidclass.production.RegionCity
import com.beldevia.kidclass.production.RegionProvince
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

private class RegionMatchRow(
  private val matches: List<Pair<RegionProvince, RegionCity>>,
  private val scale: ProtoScale,
  private val onPick: (String, String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Each match pairs a province with one of its cities.
    val (province, city) = matches[index]
    // Match rows never show a selected mark, and a tap passes both codes on.
    ChoiceRow(
      scale = scale,
      label = "${province.name} ${city.name}",
      selected = false,
      disabled = false,
      onClick = remember(onPick, province, city) { { onPick(province.code, city.code) } },
    )
  }
}
