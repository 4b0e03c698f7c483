/*
 * Draws a round heart button that shows a filled red heart when favored and an outline otherwise.
 * It calls onToggle on each press without changing any state itself; the caller owns the favored
 * flag.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp

private val FAVORITE_RED = Color(0xFFFF5E7A)

/** Heart button that shows the favorite state and calls [onToggle] when pressed. */
@Composable
fun FavoriteHeart(scale: ProtoScale, favored: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier, onDark: Boolean = true) {
    // The side is scale.square(150) but never below 44.dp. onDark picks the fill and the outline
    // heart's colour: white on dark backgrounds, theme ink otherwise.
    StarPressButton(onToggle, modifier.size(scale.square(150).coerceAtLeast(44.dp)), shape = scale.pill(), colors = ButtonDefaults.buttonColors(Color(if (onDark) 0x33FFFFFF else 0x14000000), Color.White), contentPadding = PaddingValues(0.dp)) {
        Text(
            text = if (favored) "♥" else "♡",
            color = if (favored) FAVORITE_RED else if (onDark) Color.White else StarPlanetTheme.ink,
            fontSize = scale.text(80, 14),
            fontWeight = FontWeight.Bold
        )
    }
}
