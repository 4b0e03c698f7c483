package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.text.font.FontWeight

private val PROFILE_FIELD_LABEL = Color(0xFFAA6A35)

/**
 * Null or any unrecognised code falls back to the prompt text instead of a grade name.
 */
internal fun gradeLabel(value: String?): String = when (value) {
    "primary_1" -> "一年级"
    "primary_2" -> "二年级"
    "primary_3" -> "三年级"
    "primary_4" -> "四年级"
    "primary_5" -> "五年级"
    "primary_6" -> "六年级"
    "preschool_small" -> "小班"
    "preschool_middle" -> "中班"
    "preschool_large" -> "大班"
    else -> "现在上几年级啦"
}

@Composable
internal fun FormRow(
    scale: ProtoScale,
    label: String,
    content: @Composable BoxScope.() -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth().height(profileFieldTouchHeight(scale))) {
        // The plate is drawn first so the label and the content box sit on top of it.
        ProfileFieldPlate(scale, Modifier.align(Alignment.Center))
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = scale.x(70)),
            color = PROFILE_FIELD_LABEL,
            fontSize = scale.text(62, 10),
            fontWeight = FontWeight.Bold,
            fontFamily = StarPlanetTheme.fontFamily
        )
        // The content slot is pinned to the row's end with a fixed scaled width and the full row
        // height.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = scale.x(50))
                .width(scale.x(841))
                .fillMaxHeight(),
            content = content
        )
    }
}

@Composable
internal fun FormInput(
    scale: ProtoScale,
    value: String,
    hint: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    StarPlanetField(scale, value, onChange, hint, modifier, fontWeight = FontWeight.Bold)
}
