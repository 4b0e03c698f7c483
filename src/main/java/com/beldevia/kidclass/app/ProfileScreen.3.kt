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
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.style.TextOverflow
import com.tencent.kuikly.compose.ui.unit.dp

@Composable
private fun BookmarkLabel(
    scope: BoxScope,
    scale: ProtoScale,
    text: String,
) {
    Box(
        modifier =
            with(scope) { Modifier.align(Alignment.TopStart) }
                .offset(x = scale.x(940), y = scale.y(200))
                .width(scale.x(440))
                .height(scale.y(160)),
        contentAlignment = Alignment.Center,
    ) {
        // One line with an ellipsis keeps long text inside the fixed-height box instead of
        // wrapping out of it.
        Text(
            text = text,
            color = Color.White,
            fontSize = scale.text(92, 13),
            fontWeight = FontWeight.Bold,
            fontFamily = StarPlanetTheme.fontFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun CameraTile(
    scale: ProtoScale,
    customSource: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The size is raised to at least 44.dp so the tap target stays usable when the scale is small.
    // A 999.dp corner radius is over half the side, so the button is a circle.
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.size(scale.square(280).coerceAtLeast(44.dp)),
        shape = RoundedCornerShape(999.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = if (selected) StarPlanetTheme.fieldRim else Color(0xFFFDF2C8),
                contentColor = StarPlanetTheme.ink,
            ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Without a custom image, a small camera icon is shown as a placeholder.
        if (customSource == null) {
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.profileCamera),
                contentDescription = null,
                modifier = Modifier.size(scale.square(140)),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Padding when selected lets the fieldRim container show as a ring. The photo is
            // cropped and clipped to fill the circle.
            Image(
                painter = rememberAsyncImagePainter(customSource),
                contentDescription = null,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(if (selected) scale.square(16) else 0.dp)
                        .clip(RoundedCornerShape(999.dp)),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun AvatarTile(
    scale: ProtoScale,
    source: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.size(scale.square(280).coerceAtLeast(44.dp)),
        shape = RoundedCornerShape(999.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = if (selected) StarPlanetTheme.fieldRim else Color.Transparent,
                contentColor = StarPlanetTheme.ink,
            ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Fit keeps the whole avatar visible, and the padding when selected shows the rim ring.
        Image(
            painter = rememberAsyncImagePainter(source),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(if (selected) scale.square(16) else 0.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
