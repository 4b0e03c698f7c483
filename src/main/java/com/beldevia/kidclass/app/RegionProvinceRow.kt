package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beldevia.kidclass.production.RegionNames
import com.beldevia.kidclass.production.RegionProvince
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

private class RegionProvinceRow(
  private val scale: ProtoScale,
  private val provinceState: MutableState<RegionProvince>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index counts into the full province list, so the list's item count must match it.
    val province = RegionNames.provinces[index]
    // Selection compares codes, so an equal province held as another object still shows as
    // selected.
    ChoiceRow(
      scale = scale,
      label = province.name,
      selected = province.code == provinceState.value.code,
      disabled = false,
      onClick = remember(provinceState, province) { { provinceState.value = province } },
    )
  }
}
