package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.zIndex
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

private val PROFILE_FIELD_RIM = Color(0xFFFFCCA2)

private val PROFILE_FIELD_FILL = Color(0xFFFFFCF7)

private val PROFILE_FIELD_SELECTED = Color(0xFFFFE4C8)

@Composable
private fun ProfileFieldPlate(
    scale: ProtoScale,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    // The floor of 10dp keeps the corners visibly rounded at small scales, and keeps the inner
    // radius (radius minus border) at 9dp or more.
    val radius = scale.square(60).coerceAtLeast(10.dp)
    // The outer rim shows only as this 1dp padding ring around the inner fill.
    val border = 1.dp
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(profileFieldVisualHeight(scale))
            .background(if (selected) StarPlanetTheme.fieldRim else PROFILE_FIELD_RIM, RoundedCornerShape(radius))
            .padding(border),
        contentAlignment = Alignment.TopStart,
    ) {
        // The inner radius is reduced by the border so both curves stay concentric.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(if (selected) PROFILE_FIELD_SELECTED else PROFILE_FIELD_FILL, RoundedCornerShape(radius - border)),
        )
    }
}

// Covers the start and end overhangs as well as the whole box, so a tap anywhere outside closes the picker.
@Composable
private fun PickerScrim(scope: BoxScope, scale: ProtoScale, onClose: () -> Unit) {
    // Shifted left by the start overhang so it lies just outside the box's start edge.
    ScrimSlab(
        onClose,
        with(scope) { Modifier.align(Alignment.TopStart) }
            .offset(x = -scale.startOverhang)
            .width(scale.startOverhang.coerceAtLeast(1.dp))
            .fillMaxHeight(),
    )
    ScrimSlab(
        onClose,
        with(scope) { Modifier.align(Alignment.TopEnd) }
            .offset(x = scale.endOverhang)
            .width(scale.endOverhang.coerceAtLeast(1.dp))
            .fillMaxHeight(),
    )
    // Covers the box itself.
    ScrimSlab(onClose, Modifier.fillMaxSize())
}

@Composable
private fun ScrimSlab(onClose: () -> Unit, modifier: Modifier) {
    // zIndex 20 lifts each slab above its siblings so taps reach onClose; pressEffect is off so
    // the dim layer never animates.
    StarPressButton(
        onClick = onClose,
        modifier = modifier.zIndex(20f),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0x66000000), contentColor = Color.Transparent),
        contentPadding = PaddingValues(0.dp),
        pressEffect = false,
    ) { }
}
