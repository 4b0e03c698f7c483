// Stands in for the Kuikly framework: Box (FrameLayout), Row and Column (LinearLayout), Spacer (a View sized by its modifiers only).
package com.tencent.kuikly.compose.foundation.layout

import android.content.Context
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.BoxLayout
import com.tencent.kuikly.compose.LinearBox
import com.tencent.kuikly.compose.LocalHost
import com.tencent.kuikly.compose.Node
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.gravity
import com.tencent.kuikly.compose.ui.platform.LocalConfiguration
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.dp

interface BoxScope {
    fun Modifier.align(alignment: Alignment): Modifier = then(AlignElement(alignment.gravity))
}

internal object BoxScopeInstance : BoxScope

interface BoxWithConstraintsScope : BoxScope {
    val maxWidth: Dp
    val maxHeight: Dp
}

private class BoxWithConstraintsScopeImpl(override val maxWidth: Dp, override val maxHeight: Dp) : BoxWithConstraintsScope

interface RowScope {
    /**
     * fill is ignored; in Compose, fill = false lets the child measure smaller than its weighted
     * share.
     */
    fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier = then(WeightElement(weight))
}

object RowScopeInstance : RowScope

interface ColumnScope {
    fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier = then(WeightElement(weight))
    fun Modifier.align(alignment: Alignment.Horizontal): Modifier = then(AlignElement(alignment.gravity))
}

internal object ColumnScopeInstance : ColumnScope

@Composable
fun Box(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxScope.() -> Unit,
) {
    Node({ BoxLayout(it) }, modifier, update = { set(contentAlignment) { contentGravity = it.gravity } }) {
        BoxScopeInstance.content()
    }
}

@Composable
fun Box(modifier: Modifier) {
    Node({ BoxLayout(it) }, modifier)
}

/** A Box whose content knows the room it has; until the first measure, the page's size stands in. */
@Composable
fun BoxWithConstraints(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    val host = LocalHost.current
    val page = LocalConfiguration.current
    // Compose composes the content during measure with the real constraints. Here the measure
    // writes this state, so a second composition follows, and the first frame can show content
    // laid out for the page's size.
    val room = remember { mutableStateOf(page.pageViewWidth.dp to page.pageViewHeight.dp) }
    Node({ BoxLayout(it) }, modifier, update = {
        set(contentAlignment) { contentGravity = it.gravity }
        set(room) { state ->
            onConstraints = { width, height ->
                val measured = (width / host.density.density).dp to (height / host.density.density).dp
                if (measured != state.value) state.value = measured
            }
        }
    }) {
        val (maxWidth, maxHeight) = room.value
        BoxWithConstraintsScopeImpl(maxWidth, maxHeight).content()
    }
}

@Composable
fun Row(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable RowScope.() -> Unit,
) {
    Node({ LinearBox(it, vertical = false) }, modifier, update = { host ->
        set(horizontalArrangement) { (it as Arranged).let { a -> arrange(a, host.px(a.space)) } }
        set(verticalAlignment) { align(it.gravity) }
    }) {
        RowScopeInstance.content()
    }
}

@Composable
fun Column(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    Node({ LinearBox(it, vertical = true) }, modifier, update = { host ->
        set(verticalArrangement) { (it as Arranged).let { a -> arrange(a, host.px(a.space)) } }
        set(horizontalAlignment) { align(it.gravity) }
    }) {
        ColumnScopeInstance.content()
    }
}

@Composable
fun Spacer(modifier: Modifier) {
    Node({ SpacerView(it) }, modifier)
}

/** As in Compose, a side that no modifier sizes or fills is 0, not the room the parent offers. */
private class SpacerView(context: Context) : View(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(side(widthMeasureSpec, layoutParams?.width), side(heightMeasureSpec, layoutParams?.height))

    private fun side(spec: Int, param: Int?) =
        if (param == WRAP_CONTENT && MeasureSpec.getMode(spec) != MeasureSpec.EXACTLY) 0 else getDefaultSize(0, spec)
}
