package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.ColumnScope
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp

/**
 * The leading null means no grade given; the grid drops it and the bottom button picks it instead.
 */
private val PROFILE_GRADES: List<String?> =
    listOf(null, "preschool_small", "preschool_middle", "preschool_large", "primary_1", "primary_2", "primary_3", "primary_4", "primary_5", "primary_6")

/**
 * 「现在上几年级啦」年级网格，点外面关闭。
 */
@Composable
private fun BoxScope.GradePicker(
    scale: ProtoScale,
    current: String?,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The scrim comes first so the card is drawn on top of it and taps on the card don't dismiss.
    PickerScrim(scale, onDismiss)
    PickerCard(scale, "现在上几年级啦", 1980, 1400, onDismiss = onDismiss) {
        // Nine grades make three full rows of three; a shorter last row would stretch its pills,
        // since each takes weight 1.
        val rows = PROFILE_GRADES.filterNotNull().chunked(3)
        rows.forEach { chunk ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(scale.x(40)),
                verticalAlignment = Alignment.Top,
            ) {
                chunk.forEach { g ->
                    OptionPill(scale, gradeLabel(g), current == g, Modifier.weight(1f)) { onPick(g) }
                }
            }
            Spacer(Modifier.height(scale.y(30)))
        }
        // Takes the leftover card height, pinning the button to the bottom.
        Spacer(Modifier.weight(1f))
        // Picks null and shows filled while no grade is set; its height stays at least 44dp when
        // scaled down.
        StarPressButton(
            onClick = { onPick(null) },
            modifier =
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(scale.x(520))
                    .height(scale.y(120).coerceAtLeast(44.dp)),
            shape = scale.pill(),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = if (current == null) StarPlanetTheme.panelFill else Color.Transparent,
                    contentColor = StarPlanetTheme.muted,
                ),
            contentPadding = PaddingValues(0.dp),
            content = {
                Text(
                    "不说啦",
                    color = if (current == null) StarPlanetTheme.ink else StarPlanetTheme.muted,
                    fontSize = SpTxt(32.sp),
                )
            },
        )
    }
}
