/*
 * Provides a press-feedback button and a corner back button built on it. StarPressButton keeps one
 * local pressed flag, which its pointer handler sets on first touch and clears once every pointer
 * is up. Composition reads that flag to animate a scale and, optionally, to swap the container
 * color. Content gets the theme font through a composition local. StarBackButton positions a
 * StarPressButton with ProtoScale conversions and fills it with an async-loaded image.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.spring
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.gestures.awaitEachGesture
import com.tencent.kuikly.compose.foundation.gestures.awaitFirstDown
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.material3.Button
import com.tencent.kuikly.compose.material3.ButtonColors
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.LocalTextStyle
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.graphics.Shape
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.input.pointer.PointerEventPass
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.unit.TextUnit
import com.tencent.kuikly.compose.ui.unit.dp

// Scale applied to the button while it is held down.
private const val PRESSED_SCALE = 0.94f

// Button that uses the theme's font family for its content and gives a
// press-down scale bounce. While pressed it can also swap the container
// color to [containerColor]; [pressScale] turns the scale effect off.
@Composable
fun StarPressButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RectangleShape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    pressScale: Boolean = true,
    containerColor: Color? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Written by the pointer-input coroutine and read during composition, so each change
    // recomposes the button's scale target and colors.
    var pressed by remember { mutableStateOf(false) }
    // Target is 0.94 only when pressed, enabled and pressScale all hold, otherwise 1. The stiff
    // spring makes the shrink on touch and the rebound from 0.94 to 1 on release quick.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled && pressScale) PRESSED_SCALE else 1f,
        animationSpec = spring(stiffness = 1500f),
        label = "pressBounce",
    )
    Button(
        onClick = onClick,
        modifier = modifier
            .graphicsLayer {
                // Scaling in the graphics layer changes only drawing, not the measured size, so
                // surrounding layout does not shift during the bounce.
                scaleX = scale
                scaleY = scale
            }
            .pointerInput(enabled) {
                // Keyed on enabled, so the gesture loop restarts when enabled changes. Each
                // iteration handles one full touch from first down to last up.
                awaitEachGesture {
                    // requireUnconsumed = false lets this see the down even after the Button's own
                    // click handling has consumed it.
                    awaitFirstDown(requireUnconsumed = false)
                    pressed = true
                    // Stay pressed until no pointer is down any more; always
                    // clear the flag, even if the gesture is cancelled.
                    try {
                        do {
                            // The Final pass observes events after other handlers, so watching
                            // releases here does not interfere with the Button's click detection.
                            val event = awaitPointerEvent(PointerEventPass.Final)
                        } while (event.changes.any { it.pressed })
                    } finally {
                        // Also runs when the coroutine is cancelled, for example on an enabled
                        // change, so the button never stays shrunk or recolored.
                        pressed = false
                    }
                }
            },
        enabled = enabled,
        shape = shape,
        colors = if (pressed && enabled && containerColor != null) {
            // Replaces only the container color. With a null containerColor, or when disabled, the
            // given colors are used unchanged.
            colors.copy(containerColor = containerColor)
        } else {
            colors
        },
        contentPadding = contentPadding,
    ) {
        // Overrides the inherited font family with the theme's and clears the inherited line
        // height, so every text in the content picks up both.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.copy(
                fontFamily = StarPlanetTheme.fontFamily,
                lineHeight = TextUnit.Unspecified,
            ),
        ) {
            content()
        }
    }
}

/**
 * Back button in the top-start corner of the design frame, drawn as the given icon. The tap
 * target never drops below 44dp, however small the scale.
 */
@Composable
fun BoxScope.StarBackButton(
    scale: ProtoScale,
    icon: String,
    onClick: () -> Unit,
) {
    // The design values 60 and 190 go through scale's x, y and square conversions. The side is
    // raised to the minimum touch target whenever the converted square is smaller.
    StarPressButton(
        onClick = onClick,
        modifier = Modifier
            .align(Alignment.TopStart)
            .offset(scale.x(60), scale.y(60))
            .size(scale.square(190).coerceAtLeast(ProtoScale.MINIMUM_TOUCH_TARGET_DP.dp)),
        shape = scale.pill(),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Zero padding plus fillMaxSize and Fit let the icon span the whole button while keeping
        // its aspect ratio.
        Image(
            painter = rememberAsyncImagePainter(icon),
            contentDescription = "返回",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}
