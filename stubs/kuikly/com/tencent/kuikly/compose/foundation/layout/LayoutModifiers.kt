// Stands in for the Kuikly framework: size, padding and offset modifiers.
package com.tencent.kuikly.compose.foundation.layout

import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.Density
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.IntOffset
import com.tencent.kuikly.compose.ui.unit.dp

internal data class SizeElement(val width: Dp?, val height: Dp?) : Modifier.Element
internal data class FillElement(val widthFraction: Float?, val heightFraction: Float?) : Modifier.Element
/**
 * There is no check here; Compose's padding throws when a side is negative.
 */
internal data class PaddingElement(val start: Dp, val top: Dp, val end: Dp, val bottom: Dp) : Modifier.Element
internal data class OffsetElement(val x: Dp, val y: Dp) : Modifier.Element
internal class OffsetPxElement(val offset: Density.() -> IntOffset) : Modifier.Element
internal data class WeightElement(val weight: Float) : Modifier.Element
internal data class AlignElement(val gravity: Int) : Modifier.Element

fun Modifier.size(size: Dp): Modifier = then(SizeElement(size, size))
fun Modifier.width(width: Dp): Modifier = then(SizeElement(width, null))
fun Modifier.height(height: Dp): Modifier = then(SizeElement(null, height))

fun Modifier.fillMaxSize(fraction: Float = 1f): Modifier = then(FillElement(fraction, fraction))
fun Modifier.fillMaxWidth(fraction: Float = 1f): Modifier = then(FillElement(fraction, null))
fun Modifier.fillMaxHeight(fraction: Float = 1f): Modifier = then(FillElement(null, fraction))

fun Modifier.padding(all: Dp): Modifier = then(PaddingElement(all, all, all, all))
fun Modifier.padding(horizontal: Dp = 0.dp, vertical: Dp = 0.dp): Modifier =
    then(PaddingElement(horizontal, vertical, horizontal, vertical))
fun Modifier.padding(start: Dp = 0.dp, top: Dp = 0.dp, end: Dp = 0.dp, bottom: Dp = 0.dp): Modifier =
    then(PaddingElement(start, top, end, bottom))

fun Modifier.offset(x: Dp = 0.dp, y: Dp = 0.dp): Modifier = then(OffsetElement(x, y))
fun Modifier.offset(offset: Density.() -> IntOffset): Modifier = then(OffsetPxElement(offset))

/**
 * Compose's PaddingValues exposes calculate functions, with left and right resolved by layout
 * direction, in place of these four properties.
 */
interface PaddingValues {
    val start: Dp
    val top: Dp
    val end: Dp
    val bottom: Dp
}

private data class PaddingValuesImpl(
    override val start: Dp,
    override val top: Dp,
    override val end: Dp,
    override val bottom: Dp,
) : PaddingValues

fun PaddingValues(all: Dp): PaddingValues = PaddingValuesImpl(all, all, all, all)
fun PaddingValues(horizontal: Dp = 0.dp, vertical: Dp = 0.dp): PaddingValues =
    PaddingValuesImpl(horizontal, vertical, horizontal, vertical)
fun PaddingValues(start: Dp = 0.dp, top: Dp = 0.dp, end: Dp = 0.dp, bottom: Dp = 0.dp): PaddingValues =
    PaddingValuesImpl(start, top, end, bottom)
