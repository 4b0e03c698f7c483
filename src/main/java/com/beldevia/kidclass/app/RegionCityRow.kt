package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beldevia.kidclass.production.RegionProvince
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

private class RegionCityRow(
  private val scale: ProtoScale,
  private val selectedProvince: String,
  private val selectedCity: String,
  private val onPick: (String, String) -> Unit,
  private val provinceState: MutableState<RegionProvince>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The cities come from whichever province is current, so changing the province replaces the
    // whole list.
    val city = provinceState.value.cities[index]
    // Only marked when the province code matches too, since the same city code may appear under
    // another province.
    ChoiceRow(
      scale = scale,
      label = city.name,
      selected = provinceState.value.code == selectedProvince && city.code == selectedCity,
      disabled = false,
      onClick = remember(onPick, provinceState, city) {
        {
          // Reads the province when tapped rather than when drawn.
          onPick(provinceState.value.code, city.code)
        }
      },
    )
  }
}
