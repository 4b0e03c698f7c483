// Stands in for the Kuikly framework: background and click modifiers, Image and Canvas.
package com.tencent.kuikly.compose.foundation

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.CanvasView
import com.tencent.kuikly.compose.KImageView
import com.tencent.kuikly.compose.Node
import com.tencent.kuikly.compose.foundation.interaction.MutableInteractionSource
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Brush
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.DrawScope
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.graphics.Shape
import com.tencent.kuikly.compose.ui.graphics.painter.Painter
import com.tencent.kuikly.compose.ui.layout.ContentScale

internal class BackgroundElement(val color: Color, val brush: Brush?, val shape: Shape, val alpha: Float) : Modifier.Element

fun Modifier.background(color: Color, shape: Shape = RectangleShape): Modifier =
    then(BackgroundElement(color, null, shape, 1f))

fun Modifier.background(brush: Brush, shape: Shape = RectangleShape, alpha: Float = 1f): Modifier =
    then(BackgroundElement(Color.Transparent, brush, shape, alpha))

/** Press feedback; the stand-in shows none. */
interface Indication

internal class ClickableElement(val enabled: Boolean, val onClick: () -> Unit) : Modifier.Element

fun Modifier.clickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    then(ClickableElement(enabled, onClick))

/**
 * interactionSource and indication are dropped, so no press interaction ever reaches the source.
 * Compose emits press interactions to a non-null one.
 */
fun Modifier.clickable(
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = then(ClickableElement(enabled, onClick))

/** An ImageView whose drawable comes from the host's image adapter. */
@Composable
fun Image(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1f,
) {
    // alignment is never applied, which leaves placement to the scale type; in Compose it places
    // the painted image within the bounds.
    Node({ KImageView(it) }, modifier, update = { host ->
        set(contentDescription) { this.contentDescription = it }
        set(contentScale) { scaleType = it.scaleType }
        set(alpha) { imageAlpha = (it * 255f).toInt().coerceIn(0, 255) }
        set(painter.source) { src ->
            source = src
            setImageDrawable(null)
            if (src != null) host.loadImage(src) { drawable, width, height ->
                if (source == src) {
                    naturalWidth = width
                    naturalHeight = height
                    setImageDrawable(drawable)
                }
            }
        }
    })
}

@Composable
fun Canvas(modifier: Modifier, onDraw: DrawScope.() -> Unit) {
    Node({ CanvasView(it) }, modifier, update = { host ->
        set(onDraw) {
            onDrawBlock = it
            density = host.density
            invalidate()
        }
    })
}
