package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.beldevia.kidclass.production.FeedbackItem
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp

// 反馈分类展示文案查表（未知 category 在使用处回退为原始值）。
private val FEEDBACK_CATEGORY_LABELS: Map<String, String> by lazy { FEEDBACK_CATEGORIES.toMap() }

/**
 * Muted note that uses the same text sizing as the row body.
 */
@Composable
private fun FeedbackHistoryNote(
    scale: ProtoScale,
    text: String,
) {
    Text(
        text,
        color = StarPlanetTheme.muted,
        fontSize = scale.text(46, 9),
    )
}

/**
 * One-line history entry: status pill, then category and the first 10 characters of createdAt,
 * then the body.
 */
@Composable
private fun FeedbackHistoryRow(
    scale: ProtoScale,
    item: FeedbackItem,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .background(
                        feedbackStatusColor(item.status),
                        scale.pill(),
                    )
                    .padding(horizontal = scale.x(24), vertical = scale.y(10)),
        ) {
            // A status with no label entry is shown as its raw string.
            Text(
                FEEDBACK_STATUS_LABELS[item.status] ?: item.status,
                color = Color.White,
                fontSize = scale.text(40, 8),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(scale.x(20)))
        // 小字：分类 · 日期。
        Text(
            "${FEEDBACK_CATEGORY_LABELS[item.category] ?: item.category} · ${item.createdAt.take(10)}",
            color = StarPlanetTheme.muted,
            fontSize = scale.text(42, 8),
            maxLines = 1,
        )
        Spacer(Modifier.width(scale.x(20)))
        // Only the body takes weight(1f), so it absorbs the leftover width and is cut to one line,
        // while the pill and the category/date text keep their natural widths.
        Text(
            item.body,
            modifier = Modifier.weight(1f),
            color = StarPlanetTheme.ink,
            fontSize = scale.text(46, 9),
            maxLines = 1,
        )
    }
}

// 反馈状态胶囊底色：closed / resolved / processing 各用固定色，其余状态用 fieldRim。
private fun feedbackStatusColor(status: String): Color =
    when (status) {
        "closed" -> Color(0xFF9AA3A7)
        "resolved" -> Color(0xFF438D5A)
        "processing" -> Color(0xFF3B7DD8)
        else -> StarPlanetTheme.fieldRim
    }

@Composable
internal fun CategoryChip(
    scale: ProtoScale,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Height follows scale.y(110) but never drops below 44dp, so the chip stays tappable when the
    // scale shrinks.
    StarPressButton(
        onClick = onClick,
        modifier =
            Modifier
                .width(scale.x(300))
                .height(scale.y(110).coerceAtLeast(44.dp)),
        shape = scale.pill(),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = if (selected) StarPlanetTheme.fieldRim else StarPlanetTheme.muteFill,
                contentColor = Color.White,
            ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // This explicit text color overrides contentColor: white on fieldRim when selected,
        // inkSoft on muteFill otherwise.
        Text(label, color = if (selected) Color.White else StarPlanetTheme.inkSoft, fontSize = scale.text(50, 9), fontWeight = FontWeight.Bold)
    }
}
