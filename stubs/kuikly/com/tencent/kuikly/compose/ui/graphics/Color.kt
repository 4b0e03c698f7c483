// Stands in for the Kuikly framework: colours, brushes, shapes and drawing.
package com.tencent.kuikly.compose.ui.graphics

import android.graphics.Canvas
import android.graphics.Paint
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.geometry.Size
import com.tencent.kuikly.compose.ui.unit.Density

/** An ARGB colour in the low 32 bits; [Unspecified] sets a bit above them. */
@JvmInline
value class Color(val value: Long) {
    internal val argb: Int get() = value.toInt()
    internal val isSpecified: Boolean get() = value ushr 32 == 0L
    val alpha: Float get() = ((value shr 24) and 0xFF) / 255f

    /**
     * Only alpha can be replaced here, whereas Compose's Color.copy also takes red, green and
     * blue.
     */
    fun copy(alpha: Float = this.alpha): Color =
        Color(((alpha.coerceIn(0f, 1f) * 255f + 0.5f).toLong() shl 24) or (value and 0xFFFFFF))

    companion object {
        val Black = Color(0xFF000000)
        val White = Color(0xFFFFFFFF)
        val Transparent = Color(0x00000000L)
        val Unspecified = Color(0x1_0000_0000L)
    }
}

fun Color(color: Int): Color = Color(color.toLong() and 0xFFFFFFFFL)

abstract class Brush {
    companion object {
        fun verticalGradient(colors: List<Color>): Brush = VerticalGradient(colors)
    }
}

internal class VerticalGradient(val colors: List<Color>) : Brush()

class SolidColor(val value: Color) : Brush()

interface Shape

val RectangleShape: Shape = object : Shape {}

enum class StrokeCap { Butt, Round, Square }

/** Receiver of [com.tencent.kuikly.compose.foundation.Canvas]'s drawing lambda. */
interface DrawScope : Density {
    val size: Size
    /**
     * There are no alpha, pathEffect, colorFilter or blendMode arguments here, whereas Compose's
     * DrawScope.drawLine has them.
     */
    fun drawLine(color: Color, start: Offset, end: Offset, strokeWidth: Float = 0f, cap: StrokeCap = StrokeCap.Butt)
}

internal class CanvasDrawScope(
    private val canvas: Canvas,
    override val size: Size,
    density: Density,
) : DrawScope, Density by density {
    override fun drawLine(color: Color, start: Offset, end: Offset, strokeWidth: Float, cap: StrokeCap) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color.argb
            this.strokeWidth = strokeWidth
            strokeCap = when (cap) {
                StrokeCap.Butt -> Paint.Cap.BUTT
                StrokeCap.Round -> Paint.Cap.ROUND
                StrokeCap.Square -> Paint.Cap.SQUARE
            }
        }
        canvas.drawLine(start.x, start.y, end.x, end.y, paint)
    }
}

interface GraphicsLayerScope : Density {
    var scaleX: Float
    var scaleY: Float
    var alpha: Float
    var translationX: Float
    var translationY: Float
}

internal class GraphicsLayerElement(val block: GraphicsLayerScope.() -> Unit) : Modifier.Element

fun Modifier.graphicsLayer(block: GraphicsLayerScope.() -> Unit): Modifier = then(GraphicsLayerElement(block))
