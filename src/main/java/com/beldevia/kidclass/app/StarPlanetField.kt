/*
 * Builds themed text inputs and a rimmed pill container. The two StarPlanetField overloads, one
 * for a plain String and one for a TextFieldValue, each derive one TextStyle with fieldTextStyle.
 * Each passes that style to BasicTextField and to FieldDecoration, which shows the placeholder
 * while the value is empty. OutlinedPill draws its rim by stacking two pill-shaped boxes: an outer
 * one in rimColor and an inner one padded in by the border width. The constants at the end supply
 * the default prototype text size and minimum sp.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.text.BasicTextField
import com.tencent.kuikly.compose.foundation.text.KeyboardOptions
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.SolidColor
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.input.KeyboardType
import com.tencent.kuikly.compose.ui.text.input.TextFieldValue
import com.tencent.kuikly.compose.ui.text.style.TextAlign
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * String overload that holds no state of its own: the caller stores the value and updates it from
 * onValueChange. rimColor is reused as the cursor brush.
 */
@Composable
fun StarPlanetField(
    scale: ProtoScale,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    protoTextPx: Int = FIELD_TEXT_PX,
    minimumSp: Int = FIELD_MINIMUM_SP,
    color: Color = StarPlanetTheme.ink,
    placeholderColor: Color = StarPlanetTheme.muted,
    rimColor: Color = StarPlanetTheme.fieldRim,
    fontWeight: FontWeight = FontWeight.Bold,
    textAlign: TextAlign = TextAlign.Start,
    keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    singleLine: Boolean = true,
) {
    // One style is shared by the editable text and the placeholder, so both get the same size,
    // family and weight handling.
    val style = fieldTextStyle(scale, protoTextPx, minimumSp, color, fontWeight, textAlign)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = style,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(rimColor),
		decorationBox = { innerTextField ->
            FieldDecoration(style, textAlign, placeholder, placeholderColor, fontWeight, value.isEmpty(), singleLine, innerTextField)
        },
    )
}

/**
 * Same as the String overload, but it takes a TextFieldValue, so the caller also controls
 * selection and cursor; emptiness is tested on value.text.
 */
@Composable
fun StarPlanetField(
    scale: ProtoScale,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    protoTextPx: Int = FIELD_TEXT_PX,
    minimumSp: Int = FIELD_MINIMUM_SP,
    color: Color = StarPlanetTheme.ink,
    placeholderColor: Color = StarPlanetTheme.muted,
    rimColor: Color = StarPlanetTheme.fieldRim,
    fontWeight: FontWeight = FontWeight.Bold,
    textAlign: TextAlign = TextAlign.Start,
    keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    singleLine: Boolean = true,
) {
    val style = fieldTextStyle(scale, protoTextPx, minimumSp, color, fontWeight, textAlign)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = style,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(rimColor),
		decorationBox = { innerTextField ->
            FieldDecoration(style, textAlign, placeholder, placeholderColor, fontWeight, value.text.isEmpty(), singleLine, innerTextField)
        },
    )
}

/**
 * borderPx is in prototype units and goes through scale.x. The result is raised to at least 2.dp,
 * so a small scale cannot make the rim thinner than that.
 */
@Composable
fun OutlinedPill(
    scale: ProtoScale,
    modifier: Modifier = Modifier,
    color: Color = StarPlanetTheme.page,
    rimColor: Color = StarPlanetTheme.fieldRim,
    borderPx: Int = 9,
    content: @Composable BoxScope.() -> Unit,
) {
    // The background is applied before the padding, so the rim colour covers the full area, and
    // the inner box covers all of it except a ring one border wide.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(rimColor, scale.pill())
            .padding(scale.x(borderPx).coerceAtLeast(2.dp)),
    ) {
        // The inner fill uses the same scale.pill() shape as the rim, so the ring follows the
        // curve.
        Box(modifier = Modifier.fillMaxSize().background(color, scale.pill())) {
            content()
        }
    }
}

/**
 * Combines the caller's colour, weight and alignment with the theme font family; the size comes
 * from scale.text(protoTextPx, minimumSp).
 */
private fun fieldTextStyle(
    scale: ProtoScale,
    protoTextPx: Int,
    minimumSp: Int,
    textColor: Color,
    fontWeight: FontWeight,
    textAlign: TextAlign,
): TextStyle {
    return TextStyle(
        color = textColor,
        fontSize = scale.text(protoTextPx, minimumSp),
        fontWeight = fontWeight,
        fontFamily = StarPlanetTheme.fontFamily,
        textAlign = textAlign,
    )
}

@Composable
private fun FieldDecoration(
    style: TextStyle,
    textAlign: TextAlign,
    text: String,
    color: Color,
    fontWeight: FontWeight,
    empty: Boolean,
    singleLine: Boolean,
    innerTextField: @Composable () -> Unit,
) {
    // Both the placeholder and the editable text take this alignment.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = when {
            // Multi-line fields always start at the top-left, whatever textAlign is.
            !singleLine -> Alignment.TopStart
            // Single-line fields are centred vertically and follow textAlign; any alignment other
            // than Center or End falls to CenterStart.
            textAlign == TextAlign.Center -> Alignment.Center
            textAlign == TextAlign.End -> Alignment.CenterEnd
            else -> Alignment.CenterStart
        },
    ) {
        // The placeholder is placed before innerTextField, so the editable text draws over it. It
        // copies size, weight and family from the style, but not textAlign.
        if (empty) Text(
            text,
            color = color,
            fontSize = style.fontSize,
            fontWeight = fontWeight,
            fontFamily = style.fontFamily,
        )
        innerTextField()
    }
}


/** 原型中字段文字的像素尺寸。 */
const val FIELD_TEXT_PX = 62

/** 字段文字的最小 sp。 */
const val FIELD_MINIMUM_SP = 11
