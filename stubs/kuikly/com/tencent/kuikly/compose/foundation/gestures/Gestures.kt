// Stands in for the Kuikly framework: drag gestures and pointer-gesture helpers.
package com.tencent.kuikly.compose.foundation.gestures

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.input.pointer.AwaitPointerEventScope
import com.tencent.kuikly.compose.ui.input.pointer.PointerEventPass
import com.tencent.kuikly.compose.ui.input.pointer.PointerInputChange
import com.tencent.kuikly.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

enum class Orientation { Vertical, Horizontal }

interface DraggableState {
    /** Moves by [delta] pixels along the drag axis. */
    fun dispatchRawDelta(delta: Float)
}

@Composable
fun rememberDraggableState(onDelta: (Float) -> Unit): DraggableState {
    val latest by rememberUpdatedState(onDelta)
    return remember {
        object : DraggableState {
            override fun dispatchRawDelta(delta: Float) = latest(delta)
        }
    }
}

internal class DraggableElement(
    val state: DraggableState,
    val orientation: Orientation,
    val enabled: Boolean,
    val onDragStopped: suspend CoroutineScope.(velocity: Float) -> Unit,
) : Modifier.Element

/** Drags on a Box along [orientation] report their deltas to [state]; lifting the finger calls [onDragStopped]. */
fun Modifier.draggable(
    state: DraggableState,
    orientation: Orientation,
    enabled: Boolean = true,
    onDragStopped: suspend CoroutineScope.(velocity: Float) -> Unit = {},
): Modifier = then(DraggableElement(state, orientation, enabled, onDragStopped))

/**
 * Restarts the block at once; Compose first waits until every pointer is up.
 */
suspend fun PointerInputScope.awaitEachGesture(block: suspend AwaitPointerEventScope.() -> Unit) {
    while (currentCoroutineContext().isActive) awaitPointerEventScope { block() }
}

suspend fun AwaitPointerEventScope.awaitFirstDown(
    requireUnconsumed: Boolean = true,
    pass: PointerEventPass = PointerEventPass.Main,
): PointerInputChange {
    // Ignores requireUnconsumed: any pressed change counts, even one already held or consumed.
    // Compose waits for a change that has just gone down.
    while (true) {
        awaitPointerEvent(pass).changes.firstOrNull { it.pressed }?.let { return it }
    }
}
