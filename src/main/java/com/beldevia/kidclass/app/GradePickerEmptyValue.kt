package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.text.font.FontWeight

/** 年级选择中的"暂不填写"按钮文字：未选年级时用 ink 色，已选时用 muted 色。 */
@Composable
internal fun RowScope.GradePickerEmptyValue(current: String?, scale: ProtoScale) {
    // A null current means no grade is chosen, so this option is the one shown as selected.
    Text("暂不填写", color = if (current == null) StarPlanetTheme.ink else StarPlanetTheme.muted, fontSize = scale.text(58, 11), fontWeight = FontWeight.Bold)
}
