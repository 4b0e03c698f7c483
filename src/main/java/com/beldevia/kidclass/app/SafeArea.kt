/*
 * Fits a fixed-size design area inside the device's safe-area insets, centers it, and fills the
 * spare space at each side with colored gutters. BoxWithConstraints supplies the available size.
 * ProtoScale.forViewport turns the inset-reduced size into design dimensions, and withEdges
 * derives the scale that both content and edgeContent receive. Children paint in order: optional
 * full-screen art, then the gutters, then the full-bleed overlay, and finally the design box on
 * top.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.BoxWithConstraints
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.unit.dp

@Composable
fun StarPlanetSurface(
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    edgeStartColor: Color = backgroundColor,
    edgeEndColor: Color = backgroundColor,
    backgroundArt: String? = null,
    edgeContent: (@Composable BoxScope.(ProtoScale) -> Unit)? = null,
    fullBleedContent: @Composable BoxScope.() -> Unit = {},
    content: @Composable BoxScope.(ProtoScale) -> Unit
) {
    val safeArea = DeviceSafeArea.insets
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        // The viewport passed in excludes all four insets, so a 400dp-wide screen with 20dp left
        // and right insets reports a 360dp width.
        val baseScale = ProtoScale.forViewport(
            widthDp = (maxWidth - safeArea.leftDp.dp - safeArea.rightDp.dp).value,
            heightDp = (maxHeight - safeArea.topDp.dp - safeArea.bottomDp.dp).value
        )
        val protoWidth = baseScale.designWidthDp.dp
        val protoHeight = baseScale.designHeightDp.dp
        // Each side gets half the space left over beyond the design width, so 360dp available and
        // a 320dp design give 20dp per side. When the design is wider than the space,
        // coerceAtLeast clamps this to zero rather than letting it go negative.
        val extraHorizontal = ((maxWidth - safeArea.leftDp.dp - safeArea.rightDp.dp - protoWidth) / 2f).coerceAtLeast(0.dp)
        val extraVertical = ((maxHeight - safeArea.topDp.dp - safeArea.bottomDp.dp - protoHeight) / 2f).coerceAtLeast(0.dp)
        // A gutter is the inset plus the centering margin, so it appears when either of them is
        // positive.
        val leftGutter = safeArea.leftDp.dp + extraHorizontal
        val rightGutter = safeArea.rightDp.dp + extraHorizontal
        val playgroundScale = baseScale.withEdges(
            safeArea.leftDp.dp,
            safeArea.rightDp.dp,
            extraHorizontal
        )

        // This copy is cropped to cover the whole screen, gutters included, behind everything
        // else.
        if (backgroundArt != null) {
            Image(
                painter = rememberAsyncImagePainter(backgroundArt),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        // Zero-width gutters are not composed at all. When both gutters show, edgeContent is
        // invoked once in each of them with the same scale.
        if (leftGutter > 0.dp) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(leftGutter)
                    .background(edgeStartColor),
                contentAlignment = Alignment.TopStart
            ) {
                edgeContent?.invoke(this, playgroundScale)
            }
        }
        if (rightGutter > 0.dp) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(rightGutter)
                    .background(edgeEndColor),
                contentAlignment = Alignment.TopStart
            ) {
                edgeContent?.invoke(this, playgroundScale)
            }
        }
        // This is composed before the design box, so the design box paints over it.
        fullBleedContent()

        // The box is placed only by start and top padding, which adds the top inset to the
        // vertical centering margin. Its fixed width and height make right and bottom padding
        // unnecessary.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = leftGutter, top = safeArea.topDp.dp + extraVertical)
                .width(protoWidth)
                .height(protoHeight),
            contentAlignment = Alignment.TopStart
        ) {
            // This copy is stretched with FillBounds to exactly the design box, so the art lines
            // up with design coordinates.
            if (backgroundArt != null) {
                Image(
                    painter = rememberAsyncImagePainter(backgroundArt),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            }
            content(playgroundScale)
        }
    }
}
