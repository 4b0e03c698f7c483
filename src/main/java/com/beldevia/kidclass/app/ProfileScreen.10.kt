package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.beldevia.kidclass.production.RegionCity
import com.beldevia.kidclass.production.RegionNames
import com.beldevia.kidclass.production.RegionProvince
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyListScope
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal val BIRTH_YEARS: IntRange = 2008..2026

@Composable
private fun BirthdayPicker(
    scope: BoxScope,
    scale: ProtoScale,
    value: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null unless exactly three parts parse as integers; "2019-06-15" gives [2019, 6, 15], and
    // anything else falls back to the defaults below.
    val parsed = value.split("-").mapNotNull { it.toIntOrNull() }.takeIf { it.size == 3 }
    // These initial values are remembered once, so a later change to value does not reset the
    // wheels.
    val year = remember { mutableStateOf(parsed?.get(0)?.coerceIn(BIRTH_YEARS) ?: 2019) }
    val month = remember { mutableStateOf(parsed?.get(1)?.coerceIn(1, 12) ?: 6) }
    val day = remember { mutableStateOf(parsed?.get(2) ?: 1) }
    val maxDay = daysInMonth(year.value, month.value)
    // This runs on every recomposition, so moving from 31 March to February 2023 pulls the day
    // down to 28.
    if (day.value > maxDay) {
        day.value = maxDay
    }
    PickerScrim(scope, scale, onDismiss)
    PickerCard(
        scope = scope,
        scale = scale,
        title = "哪天吃生日蛋糕呢",
        designWidth = 1980,
        designHeight = 1760,
        onDismiss = onDismiss,
    ) {
        val wheelHeight = scale.y(170).coerceAtLeast(44.dp)
        // The wheels get the card height minus two top paddings, the title, two gaps and the
        // button.
        val wheelTotal = scale.y(1760) -
            pickerTopPadding(scale) - pickerTopPadding(scale) -
            pickerTitleHeight(scale) -
            pickerGap(scale) - pickerGap(scale) - wheelHeight
        WheelFrame(
            scale = scale,
            modifier = Modifier.fillMaxWidth().height(wheelTotal),
        ) {
            birthdayWheels(scale, maxDay, year, month, day)
        }
        Spacer(Modifier.height(pickerGap(scale)))
        // The lambda reads the state at click time, so it confirms the values currently on the
        // wheels.
        val confirm = remember(onPick) {
            {
                // Month and day are zero-padded, so 2019, 6, 1 becomes "2019-06-01".
                val mm = month.value.toString().padStart(2, '0')
                val dd = day.value.toString().padStart(2, '0')
                onPick("${year.value}-$mm-$dd")
            }
        }
        StarPressButton(
            onClick = confirm,
            modifier = Modifier.align(Alignment.CenterHorizontally)
                .width(scale.x(560)).height(wheelHeight),
            shape = scale.pill(),
            colors = ButtonDefaults.buttonColors(
                containerColor = StarPlanetTheme.fieldRim,
                contentColor = Color.White,
            ),
            contentPadding = PaddingValues(0.dp),
        ) {
            pickerButtonLabel(scale, "就它了")
        }
    }
}

// Two empty rows, each one choice row high, keyed by the given prefix.
private fun LazyListScope.wheelMargin(scale: ProtoScale, keyPrefix: String) {
    items(count = 2, key = { "$keyPrefix-$it" }) {
        Spacer(Modifier.height(choiceRowHeight(scale)))
    }
}

/**
 * A blank query matches nothing. A province-name match adds every city of that province, and at
 * most 60 pairs are returned.
 */
fun matchRegions(query: String): List<Pair<RegionProvince, RegionCity>> {
    if (query.isBlank()) {
        return emptyList()
    }
    return buildList {
        for (province in RegionNames.provinces) {
            for (city in province.cities) {
                if (province.name.contains(query) || city.name.contains(query)) {
                    add(province to city)
                }
            }
        }
    }.take(60)
}

/**
 * 2000 is a leap year and 2100 is not. Any month outside 1..12 is counted as February.
 */
private fun daysInMonth(year: Int, month: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    else -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
}
