// Stands in for the Kuikly framework: drawing modifiers.
package com.tencent.kuikly.compose.ui.draw

import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Shape

internal data class AlphaElement(val alpha: Float) : Modifier.Element
internal data class ClipElement(val shape: Shape) : Modifier.Element

fun Modifier.alpha(alpha: Float): Modifier = then(AlphaElement(alpha))

fun Modifier.clip(shape: Shape): Modifier = then(ClipElement(shape))
