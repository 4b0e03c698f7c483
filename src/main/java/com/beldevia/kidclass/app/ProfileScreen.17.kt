package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.ColumnScope
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.zIndex

// ══════════════════════════════════════════════════════════════════════════════
// Shared chrome for the right-side drawers.
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun DrawerShell(
    scope: BoxScope,
    scale: ProtoScale,
    title: String,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scrim is composed before the panel, and the panel's zIndex of 21 keeps it drawn above
    // the scrim.
    PickerScrim(scope, scale, onClose)
    // Panel anchored to the top end, pushed past the screen edge by the overhang.
    Box(
        modifier =
            with(scope) { Modifier.zIndex(21f).align(Alignment.TopEnd) }
                .offset(x = scale.endOverhang)
                .width(scale.x(1812))
                .fillMaxHeight(),
    ) {
        // FillBounds stretches the art to the panel's exact size, ignoring its aspect ratio.
        Image(
            painter = rememberAsyncImagePainter(StarPlanetArt.settingsPanel),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        // The header height never drops below 44.dp, so the fixed 44.dp close button always fits.
        // Its width subtracts endInset, matching the list below so both share the same edges.
        Row(
            modifier =
                Modifier.align(Alignment.TopStart)
                    .offset(scale.x(160), scale.y(80))
                    .width(scale.x(1520) - scale.endInset)
                    .height(scale.y(230).coerceAtLeast(44.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title all leftover width, keeping the close button pinned at the
            // row's end even for long titles.
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = StarPlanetTheme.ink,
                fontSize = scale.text(88, 15),
                fontWeight = FontWeight.Bold,
            )
            StarPressButton(
                onClick = onClose,
                modifier = Modifier.size(44.dp),
                shape = scale.pill(),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = StarPlanetTheme.surface,
                        contentColor = StarPlanetTheme.ink,
                    ),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("✕")
            }
        }
        // The list starts at y 360, below the header's 80 + 230 = 310, leaving a 50-unit gap. The
        // clip stops scrolled rows from drawing over the header.
        LazyColumn(
            modifier =
                Modifier.align(Alignment.TopStart)
                    .offset(scale.x(160), scale.y(360))
                    .width(scale.x(1520) - scale.endInset)
                    .height(scale.y(1680))
                    .clip(RectangleShape),
            contentPadding = PaddingValues(bottom = scale.y(60)),
        ) {
            // All content sits in one item, so it is composed at once rather than lazily. The
            // LazyColumn only supplies scrolling.
            item { Column { content() } }
        }
    }
}

/** A card section of drawer rows on a rounded surface. */
@Composable
private fun DrawerGroup(scale: ProtoScale, content: @Composable () -> Unit) {
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .background(StarPlanetTheme.surface, scale.blob(60, 60, 60, 60)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}
