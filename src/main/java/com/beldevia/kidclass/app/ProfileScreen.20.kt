package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.LazyListScope
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.dp

@Composable
private fun BoxScope.RightPageColumn(
    scale: ProtoScale,
    title: String,
    content: LazyListScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .align(Alignment.TopStart)
            .offset(scale.x(2102), scale.y(470))
            .width(scale.x(1191))
            .height(scale.y(1280)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = StarPlanetTheme.ink, fontSize = scale.text(80, 12), fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(scale.y(30)))
        // fillMaxSize takes the height left in the fixed scale.y(1280) column after the title and
        // spacer.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(scale.y(26)),
            content = content,
        )
    }
}

@Composable
private fun BoxScope.RightPageMessage(
    scale: ProtoScale,
    title: String,
    message: String?,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .align(Alignment.TopStart)
            .offset(scale.x(2102), scale.y(880))
            .width(scale.x(1191)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = StarPlanetTheme.ink, fontSize = scale.text(66, 10), fontWeight = FontWeight.Bold)
        // With a null message only the title shows, with no spacer and no button.
        message?.let {
            Spacer(modifier = Modifier.height(scale.y(40)))
            RightPageAction(scale, it, enabled = true, onClick = onClick)
        }
    }
}

@Composable
private fun RightPageAction(
    scale: ProtoScale,
    label: String,
    enabled: Boolean,
    width: Dp? = null,
    onClick: () -> Unit,
) {
    // The button stays clickable and only the callback is gated, so a disabled action looks muted
    // but never fires. Keying on enabled and onClick rebuilds the wrapper when either changes, so
    // a stale flag or callback is never used.
    val handleClick = remember(enabled, onClick) {
        {
            if (enabled) {
                onClick()
            }
        }
    }
    // Height never drops below 44.dp however small the scale gets. Width defaults to scale.x(520)
    // when none is passed.
    StarPressButton(
        onClick = handleClick,
        modifier = Modifier
            .width(width ?: scale.x(520))
            .height(scale.y(130).coerceAtLeast(44.dp)),
        shape = scale.pill(),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (enabled) StarPlanetTheme.fieldRim else StarPlanetTheme.muteFill,
            contentColor = Color.White,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(label, color = if (enabled) Color.White else StarPlanetTheme.muted, fontSize = scale.text(56, 10), fontWeight = FontWeight.Bold)
    }
}

/**
 * Field height follows scale.y(144) but never drops below 30.dp.
 */
private fun profileFieldVisualHeight(scale: ProtoScale): Dp =
    scale.y(144).coerceAtLeast(30.dp)
