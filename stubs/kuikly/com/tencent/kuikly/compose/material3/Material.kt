// Stands in for the Kuikly framework: Text (TextView), Button (a clickable Row) and their defaults.
package com.tencent.kuikly.compose.material3

import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import com.tencent.kuikly.compose.Node
import com.tencent.kuikly.compose.applyTextStyle
import com.tencent.kuikly.compose.ellipsize
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.clickable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.Shape
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.text.font.FontFamily
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.style.TextAlign
import com.tencent.kuikly.compose.ui.text.style.TextOverflow
import com.tencent.kuikly.compose.ui.unit.TextUnit
import com.tencent.kuikly.compose.ui.unit.dp

val LocalTextStyle = compositionLocalOf { TextStyle() }

/** Text colour inside a Button; black elsewhere. */
internal val LocalContentColor = compositionLocalOf { Color.Black }

@Composable
fun ProvideTextStyle(value: TextStyle, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.merge(value), content = content)
}

/**
 * Only TextOverflow.Ellipsis changes anything, so Visible clips like Clip, whereas Compose draws
 * Visible overflow beyond the text's bounds.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    val merged = style.merge(
        TextStyle(color = color, fontSize = fontSize, fontWeight = fontWeight, fontFamily = fontFamily, textAlign = textAlign, lineHeight = lineHeight),
    )
    val resolved = if (merged.color.isSpecified) merged else merged.copy(color = LocalContentColor.current)
    // Compose lays text out without the font's extra top and bottom padding.
    Node({ TextView(it).apply { includeFontPadding = false } }, modifier, update = { host ->
        set(text) { this.text = it }
        set(resolved) { applyTextStyle(this, it, host) }
        set(maxLines) { this.maxLines = it }
        set(overflow) { ellipsize(it == TextOverflow.Ellipsis) }
    })
}

data class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val disabledContainerColor: Color,
    val disabledContentColor: Color,
)

object ButtonDefaults {
    val ContentPadding: PaddingValues = PaddingValues(horizontal = 24.dp, vertical = 8.dp)
    val shape: Shape = RoundedCornerShape(20.dp)

    /**
     * These defaults are fixed colours, whereas Material 3 takes them from MaterialTheme's colour
     * scheme.
     */
    @Composable
    fun buttonColors(
        containerColor: Color = Color(0xFF6750A4),
        contentColor: Color = Color.White,
        disabledContainerColor: Color = Color(0x1F1C1B1F),
        disabledContentColor: Color = Color(0x611C1B1F),
    ): ButtonColors = ButtonColors(containerColor, contentColor, disabledContainerColor, disabledContentColor)
}

/** A clickable Row: container colour and shape as its background, content padding inside, content centred. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // The Row has no minimum size here, whereas the Material 3 Button enforces
    // ButtonDefaults.MinWidth and MinHeight.
    Row(
        modifier
            .background(if (enabled) colors.containerColor else colors.disabledContainerColor, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(contentPadding.start, contentPadding.top, contentPadding.end, contentPadding.bottom),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides if (enabled) colors.contentColor else colors.disabledContentColor) {
            content()
        }
    }
}
