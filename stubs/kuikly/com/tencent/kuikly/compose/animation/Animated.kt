// Stands in for the Kuikly framework: AnimatedContent and AnimatedVisibility. Transitions are
// accepted and skipped: content changes and shows or hides at once.
package com.tencent.kuikly.compose.animation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import com.tencent.kuikly.compose.animation.core.FiniteAnimationSpec
import com.tencent.kuikly.compose.animation.core.spring
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.IntOffset

class EnterTransition internal constructor()

class ExitTransition internal constructor()

class SizeTransform(val clip: Boolean = true)

class ContentTransform(
    val targetContentEnter: EnterTransition,
    val initialContentExit: ExitTransition,
    val sizeTransform: SizeTransform? = SizeTransform(),
) {
    infix fun using(sizeTransform: SizeTransform?): ContentTransform =
        ContentTransform(targetContentEnter, initialContentExit, sizeTransform)
}

infix fun EnterTransition.togetherWith(exit: ExitTransition): ContentTransform = ContentTransform(this, exit)

fun fadeIn(animationSpec: FiniteAnimationSpec<Float> = spring(), initialAlpha: Float = 0f): EnterTransition = EnterTransition()

fun fadeOut(animationSpec: FiniteAnimationSpec<Float> = spring(), targetAlpha: Float = 0f): ExitTransition = ExitTransition()

fun slideInHorizontally(
    animationSpec: FiniteAnimationSpec<IntOffset> = spring(),
    initialOffsetX: (fullWidth: Int) -> Int = { -it / 2 },
): EnterTransition = EnterTransition()

fun slideOutHorizontally(
    animationSpec: FiniteAnimationSpec<IntOffset> = spring(),
    targetOffsetX: (fullWidth: Int) -> Int = { -it / 2 },
): ExitTransition = ExitTransition()

interface AnimatedVisibilityScope

interface AnimatedContentScope : AnimatedVisibilityScope

interface AnimatedContentTransitionScope<S> {
    val initialState: S
    val targetState: S
}

private object AnimatedContentScopeInstance : AnimatedContentScope

/**
 * transitionSpec and label are never read. Compose calls transitionSpec on each change of
 * targetState, so code in that lambda never runs here.
 */
@Composable
fun <S> AnimatedContent(
    targetState: S,
    modifier: Modifier = Modifier,
    transitionSpec: AnimatedContentTransitionScope<S>.() -> ContentTransform = { fadeIn() togetherWith fadeOut() },
    contentAlignment: Alignment = Alignment.TopStart,
    label: String = "AnimatedContent",
    content: @Composable AnimatedContentScope.(targetState: S) -> Unit,
) {
    Box(modifier, contentAlignment) {
        key(targetState) { AnimatedContentScopeInstance.content(targetState) }
    }
}

/**
 * Compose's AnimatedVisibility keeps the content composed until the exit finishes. Here the
 * content and its remembered state leave in the same recomposition that sets visible to false.
 */
@Composable
fun AnimatedVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = fadeIn(),
    exit: ExitTransition = fadeOut(),
    label: String = "AnimatedVisibility",
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    if (visible) {
        Box(modifier) { AnimatedContentScopeInstance.content() }
    }
}
