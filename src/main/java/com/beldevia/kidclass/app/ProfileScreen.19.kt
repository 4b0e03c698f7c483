package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

@Composable
private fun BoxScope.SettingsTab(scale: ProtoScale, onEvent: (Event) -> Unit) {
    StarPressButton(
        onClick = { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Settings))) },
        modifier =
            Modifier.align(Alignment.TopStart)
                .offset(x = scale.x(2790), y = scale.y(228))
                .width(scale.x(470))
                // Keep the tap target at least 52dp tall on small scales.
                .height(scale.y(180).coerceAtLeast(52.dp)),
        shape = RectangleShape,
        colors =
            ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = Color.White,
            ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Full-size box plus zero content padding centers the 367-wide art inside the 470-wide tap
        // area, leaving extra touch room on each side.
        Box(Modifier.fillMaxSize()) {
            // This height is not floored like the button's, so on small scales the art can be
            // shorter than 52dp; it stays centered in the taller tap target.
            Box(
                Modifier
                    .align(Alignment.Center)
                    .width(scale.x(367))
                    .height(scale.y(180)),
            ) {
                // Decorative only; the text drawn over it carries the label.
                Image(
                    painter = rememberAsyncImagePainter(StarPlanetArt.profileTabSettings),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                // Label area fits inside the 367x180 art: 20 + 327 leaves 20 on the right, and 60
                // + 104 leaves 16 at the bottom.
                Box(
                    modifier =
                        Modifier.align(Alignment.TopStart)
                            .offset(x = scale.x(20), y = scale.y(60))
                            .width(scale.x(327))
                            .height(scale.y(104)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A single line with an 11sp floor keeps the label readable on small scales
                    // instead of wrapping.
                    Text(
                        text = "\u8bbe \u7f6e",
                        color = Color.White,
                        fontSize = scale.text(68, minSp = 11),
                        fontWeight = FontWeight.Bold,
                        fontFamily = StarPlanetTheme.fontFamily,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun BoxScope.ServiceButton(scale: ProtoScale, onEvent: (Event) -> Unit) {
    // Only the position is set here; the button gets the scale to size itself.
    ServiceMascotButton(
        scale = scale,
        modifier = Modifier.align(Alignment.TopStart)
            .offset(x = scale.x(3260), y = scale.y(1640)),
        onClick = { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Feedback))) },
    )
}
