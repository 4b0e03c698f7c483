// Stands in for the Kuikly framework: animation specs and animated values. Animations jump to
// their target: an animated value is simply its latest target.
package com.tencent.kuikly.compose.animation.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import com.tencent.kuikly.compose.ui.unit.Dp

interface AnimationSpec<T>

interface FiniteAnimationSpec<T> : AnimationSpec<T>

class SpringSpec<T>(val dampingRatio: Float, val stiffness: Float, val visibilityThreshold: T?) : FiniteAnimationSpec<T>

class TweenSpec<T>(val durationMillis: Int, val delay: Int) : FiniteAnimationSpec<T>

object Spring {
    const val DampingRatioNoBouncy = 1f
    const val StiffnessMedium = 1500f
    const val StiffnessMediumLow = 400f
}

fun <T> spring(
    dampingRatio: Float = Spring.DampingRatioNoBouncy,
    stiffness: Float = Spring.StiffnessMedium,
    visibilityThreshold: T? = null,
): SpringSpec<T> = SpringSpec(dampingRatio, stiffness, visibilityThreshold)

fun <T> tween(durationMillis: Int = 300, delayMillis: Int = 0): TweenSpec<T> = TweenSpec(durationMillis, delayMillis)

/**
 * The animationSpec and label are ignored here. In Compose the spec would decide how the value
 * moves toward targetValue.
 */
@Composable
fun animateFloatAsState(
    targetValue: Float,
    animationSpec: AnimationSpec<Float> = spring(),
    label: String = "FloatAnimation",
): State<Float> = rememberUpdatedState(targetValue)

@Composable
fun animateDpAsState(
    targetValue: Dp,
    animationSpec: AnimationSpec<Dp> = spring(),
    label: String = "DpAnimation",
): State<Dp> = rememberUpdatedState(targetValue)
