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

// Accepts "yyyy-MM-dd" holding a real calendar date with a year from 1900 to 2999.
fun isWrittenDate(value: String): Boolean {
    // Length and dash positions are checked first so the fixed substring ranges below cannot go
    // out of bounds.
    if (value.length != 10 || value[4] != '-' || value[7] != '-') return false
    if (!value.filterIndexed { index, _ -> index != 4 && index != 7 }.all { it.isDigit() }) return false
    val year = value.substring(0, 4).toInt()
    val month = value.substring(5, 7).toInt()
    val day = value.substring(8, 10).toInt()
    // Month is range-checked before the table lookup below, so month - 1 always indexes 0..11.
    if (year !in 1900..2999 || month !in 1..12) return false

    // Gregorian rule: 1900 is not a leap year but 2000 is, so 1900-02-29 fails and 2000-02-29
    // passes.
    val leapYear = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
    val monthDays = intArrayOf(31, if (leapYear) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    return day in 1..monthDays[month - 1]
}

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
