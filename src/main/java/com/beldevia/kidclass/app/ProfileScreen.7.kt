package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.style.TextOverflow
import com.tencent.kuikly.compose.ui.unit.dp

private val PROFILE_FIELD_LABEL = Color(0xFFAA6A35)

/** A tappable field showing a label and a value, or the placeholder when there is no value. */
@Composable
private fun CompactFormChoice(
    scale: ProtoScale,
    label: String,
    value: String?,
    placeholder: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val heightPx = profileFieldTouchHeight(scale)
    // The transparent container and zero padding let the plate fill the whole button instead of
    // sitting inside its default background and insets.
    StarPressButton(
        onClick = onClick,
        modifier = modifier.height(heightPx),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Children are drawn in order, so the plate goes first and stays behind the label and
        // value.
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            ProfileFieldPlate(scale)
            Box(Modifier.padding(horizontal = scale.x(40)), Alignment.TopStart) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        label,
                        color = PROFILE_FIELD_LABEL,
                        fontSize = scale.text(46, 9),
                        fontWeight = FontWeight.Bold,
                        fontFamily = StarPlanetTheme.fontFamily,
                    )
                    // Only null counts as missing. An empty string is shown as an empty value in
                    // ink, not as the placeholder, and the muted color on the next text marks the
                    // placeholder case only.
                    val clean = value ?: placeholder
                    // One ellipsized line keeps long values from growing past the fixed field
                    // height.
                    Text(
                        clean,
                        color = if (value == null) StarPlanetTheme.muted else StarPlanetTheme.ink,
                        fontSize = scale.text(60, 10),
                        fontWeight = FontWeight.Bold,
                        fontFamily = StarPlanetTheme.fontFamily,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
