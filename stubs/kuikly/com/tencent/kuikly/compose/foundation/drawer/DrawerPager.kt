// Stands in for the Kuikly framework: the pager under MoveableDrawer (page 0 the drawer, page 1 the
// content), shown as a row of pages shifted to the current one.
package com.tencent.kuikly.compose.foundation.drawer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.scroller.KuiklyScrollableState
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.platform.LocalConfiguration
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.Density
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.IntOffset
import com.tencent.kuikly.compose.ui.unit.dp

class DrawerPagerState internal constructor(
    initialPage: Int,
    internal val pageSize: (Density, Int, Int) -> Int,
    internal val pageCount: () -> Int,
) : KuiklyScrollableState() {
    internal var currentPage by mutableIntStateOf(initialPage)
    private var needsImmediateAlignment = false

    fun setNeedsImmediateAlignment(needs: Boolean) {
        needsImmediateAlignment = needs
    }
}

@Composable
fun rememberDrawerInternalPagerState(
    initialPage: Int,
    pageSize: (Density, Int, Int) -> Int,
    pageCount: () -> Int,
): DrawerPagerState = remember { DrawerPagerState(initialPage, pageSize, pageCount) }

class MoveableDrawerState(val internalState: DrawerPagerState, val fullScreen: Boolean, val drawerWidth: Dp) {
    /** 1 while the drawer is open, 0 while closed. */
    val progress: Float get() = if (internalState.currentPage == 0) 1f else 0f

    /**
     * Sets the page at once and returns without suspending. In Compose, a pager's page change
     * animates and suspends until it ends, so progress here only ever reads 0 or 1.
     */
    suspend fun close() {
        internalState.currentPage = 1
    }
}

/**
 * The beyondViewportPageCount argument is ignored and every page is composed. Compose's pagers
 * compose only the visible pages plus that many beyond them.
 */
@Composable
fun DrawerHorizontalPager(
    state: DrawerPagerState,
    modifier: Modifier,
    beyondViewportPageCount: Int = 0,
    pageContent: @Composable (page: Int) -> Unit,
) {
    val density = LocalDensity.current
    val viewport = (LocalConfiguration.current.pageViewWidth * density.density).toInt()
    val widths = List(state.pageCount()) { state.pageSize(density, it, viewport) }
    val shift = widths.take(state.currentPage).sum()
    Box(modifier) {
        Row(Modifier.width((widths.sum() / density.density).dp).fillMaxHeight().offset { IntOffset(-shift, 0) }) {
            widths.forEachIndexed { page, width ->
                Box(Modifier.width((width / density.density).dp).fillMaxHeight()) { pageContent(page) }
            }
        }
    }
}
