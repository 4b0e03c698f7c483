package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.lazy.items
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp

private val PROFILE_FIELD_LABEL = Color(0xFFAA6A35)

@Composable
private fun ColumnHeading(
    scale: ProtoScale,
    heading: String,
    modifier: Modifier,
) {
    Text(
        text = heading,
        modifier = modifier.padding(start = scale.x(44)),
        color = StarPlanetTheme.muted,
        fontSize = scale.text(50, 10),
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun GenderPill(
    scale: ProtoScale,
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // A transparent container with zero padding lets the plate fill the whole touch height.
    StarPressButton(
        onClick = onClick,
        modifier = modifier.height(profileFieldTouchHeight(scale)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The plate is drawn first so the later Text sits on top of it.
            ProfileFieldPlate(scale = scale, selected = selected)
            Text(
                text = label,
                color = if (selected) PROFILE_FIELD_LABEL else StarPlanetTheme.inkSoft,
                fontSize = scale.text(66, 11),
                fontWeight = FontWeight.Bold,
                fontFamily = StarPlanetTheme.fontFamily,
            )
        }
    }
}

@Composable
private fun RedemptionsPage(
    scope: BoxScope,
    scale: ProtoScale,
    state: ExperienceAppState,
    onEvent: (Event) -> Unit,
) {
    val content = state.redemptions.content
    // With no content yet, the loading flag picks the message, and the reload action is offered
    // only when a failure is recorded.
    if (content == null) {
        RightPageMessage(
            scope = scope,
            scale = scale,
            message = if (state.redemptions.loading) {
                "正在读取兑换记录"
            } else {
                "暂时无法读取兑换记录"
            },
            action = if (state.redemptions.failure == null) null else "重新加载",
            onAction = { onEvent(Event.RetryRedemptions) },
        )
        return
    }

    RightPageColumn(scope, scale, title = "兑换记录") {
        // The empty placeholder does not replace the footer, so a retry or load-more row can still
        // follow it.
        if (content.items.isEmpty()) {
            item { RedemptionsEmptyItem(scale) }
        }
        // Item ids serve as lazy-list keys, so they must be unique within the list.
        items(
            items = content.items,
            key = { item -> item.id },
        ) { item ->
            RedemptionRow(item, scale)
        }
        when {
            // Only one footer is ever added: a failure shows the retry row even when more pages
            // remain, and the load-more row appears only with no failure.
            state.redemptions.failure != null -> item {
                RedemptionsRetryItem(scale, state, onEvent)
            }
            content.hasMore -> item {
                RedemptionsLoadMoreItem(scale, state, onEvent)
            }
        }
    }
}
