// Stands in for the Kuikly framework: text styling and selection.
package com.tencent.kuikly.compose.ui.text

import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.text.font.FontFamily
import com.tencent.kuikly.compose.ui.text.font.FontStyle
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.style.TextAlign
import com.tencent.kuikly.compose.ui.unit.TextUnit

data class TextStyle(
    val color: Color = Color.Unspecified,
    val fontSize: TextUnit = TextUnit.Unspecified,
    val fontWeight: FontWeight? = null,
    val fontStyle: FontStyle? = null,
    val fontFamily: FontFamily? = null,
    val textAlign: TextAlign? = null,
    val lineHeight: TextUnit = TextUnit.Unspecified,
) {
    /** This style with what [other] specifies laid over it. */
    internal fun merge(other: TextStyle): TextStyle = TextStyle(
        color = if (other.color.isSpecified) other.color else color,
        fontSize = if (other.fontSize.isSpecified) other.fontSize else fontSize,
        fontWeight = other.fontWeight ?: fontWeight,
        fontStyle = other.fontStyle ?: fontStyle,
        fontFamily = other.fontFamily ?: fontFamily,
        textAlign = other.textAlign ?: textAlign,
        lineHeight = if (other.lineHeight.isSpecified) other.lineHeight else lineHeight,
    )
}

/**
 * A negative start or end is accepted here, whereas Compose's TextRange throws for it.
 */
data class TextRange(val start: Int, val end: Int)

fun TextRange(index: Int): TextRange = TextRange(index, index)
