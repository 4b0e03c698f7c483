package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp

// A tappable form field built on the star-press button. It shows the label, or the
// placeholder in the muted color when no label is set.
@Composable
private fun FormTapField(
    scale: ProtoScale,
    label: String?,
    placeholder: String,
    onClick: () -> Unit,
) {
    // The transparent container, zero padding and full-size modifier make the whole area given by
    // the parent tappable, with no button fill drawn over what lies behind it.
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.fillMaxSize(),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Start alignment keeps the text at the leading edge and centred vertically, as in a text
        // input.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Only null falls back to the placeholder; an empty label is shown as blank text in
            // the ink color, not as the muted placeholder.
            Text(
                text = label ?: placeholder,
                color = if (label == null) StarPlanetTheme.muted else StarPlanetTheme.ink,
                fontSize = scale.text(62, 10),
                fontWeight = FontWeight.Bold,
                fontFamily = StarPlanetTheme.fontFamily,
            )
        }
    }
}
