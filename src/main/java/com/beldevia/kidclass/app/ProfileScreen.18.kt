package com.beldevia.kidclass.app

import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp
import androidx.compose.runtime.Composable

@Composable
private fun DrawerRow(scale: ProtoScale, label: String, tint: Color = StarPlanetTheme.ink, chevron: Boolean = true, onClick: () -> Unit) {
    // The row height is floored at 44dp however small the scale gets, so it stays easy to tap.
    // Horizontal padding uses the same scale.x(56) inset as DrawerDivider, so labels line up with
    // divider ends.
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(scale.y(170).coerceAtLeast(44.dp)),
        shape = RoundedCornerShape(0.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = tint),
        contentPadding = PaddingValues(horizontal = scale.x(56), vertical = 0.dp),
    ) {
        // Filling the button lets the label pin to the start and the chevron to the end.
        Box(Modifier.fillMaxSize()) {
            Text(label, color = tint, fontSize = scale.text(66, 10), fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterStart))
            if (chevron) Text("›", color = StarPlanetTheme.muted, fontSize = scale.text(72, 11), fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterEnd))
        }
    }
}

@Composable
internal fun DrawerDivider(scale: ProtoScale) {
    // The height is floored at 1dp so the divider never shrinks to nothing at small scales.
    Box(Modifier.fillMaxWidth().padding(horizontal = scale.x(56)).height(scale.y(4).coerceAtLeast(1.dp)).background(Color(0xFFEDEDED)))
}
