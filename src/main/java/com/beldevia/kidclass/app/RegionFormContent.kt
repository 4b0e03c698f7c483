package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.beldevia.kidclass.production.RegionNames
import com.tencent.kuikly.compose.foundation.layout.BoxScope

/** 地区点选触发字段（选好居住地市级后回显省份+地市；点击开弹层）。 */
@Composable
internal fun BoxScope.RegionFormContent(
    scale: ProtoScale,
    provinceDelegate: MutableState<String>,
    cityDelegate: MutableState<String>,
    pickingRegionDelegate: MutableState<Boolean>,
) {
    val province by provinceDelegate
    val city by cityDelegate
    // Stays null unless the city resolves under the province, and then the placeholder shows. A
    // missing province name falls back to empty text.
    val value = RegionNames.city(province, city)?.let { c ->
        "${RegionNames.province(province)?.name.orEmpty()} ${c.name}"
    }
    // Tapping only sets the flag to true; nothing here sets it back.
    val openPicker = remember { { pickingRegionDelegate.value = true } }
    FormTapField(scale = scale, value = value, placeholder = "说说你所在的城市", onTap = openPicker)
}
