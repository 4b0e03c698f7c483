package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.animation.AnimatedVisibility
import com.tencent.kuikly.compose.animation.fadeIn
import com.tencent.kuikly.compose.animation.fadeOut
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.zIndex

// Wraps the given content in a full-size, animated box that fades in and out
// according to the visibility flag, stacked above the other screen content.
@Composable
private fun BoxScope.ProfileDrawerOverlay(
    visible: Boolean,
    label: String,
    content: @Composable BoxScope.() -> Unit,
) {
    // zIndex 30 draws the overlay above sibling children of the parent box with lower zIndex; the
    // exit fade runs 40 ms shorter than the enter fade.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.fillMaxSize().zIndex(30f),
        enter = fadeIn(animationSpec = tween(durationMillis = 180)),
        exit = fadeOut(animationSpec = tween(durationMillis = 140)),
        label = label,
    ) {
        // The inner box supplies the BoxScope that content expects; children without their own
        // alignment sit at the top-left corner.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}
