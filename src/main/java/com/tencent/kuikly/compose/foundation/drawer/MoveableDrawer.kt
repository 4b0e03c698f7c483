/*
 * Builds a two-page horizontal drawer on top of the internal drawer pager. Page 0 holds the drawer
 * and page 1 holds the main content, so opening the drawer means scrolling to page 0.
 * rememberMoveableDrawerState sizes the pages, seeds the pager's scroll offset so a closed drawer
 * starts hidden, and wraps the pager state in MoveableDrawerState. MoveableDrawer then reads that
 * state's internal pager state, fullScreen, drawerWidth and progress to lay out both pages. It
 * also fades a scrim over the content while the drawer is visible.
 */
package com.tencent.kuikly.compose.foundation.drawer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.tencent.kuikly.compose.extension.MakeKuiklyComposeNode
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.clickable
import com.tencent.kuikly.compose.foundation.interaction.MutableInteractionSource
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.scroller.kuiklyInfo
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.platform.LocalConfiguration
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.Density
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.core.views.DivView
import kotlinx.coroutines.launch

/**
 * 创建可移动抽屉的状态
 *
 * @param initiallyOpened 初始是否打开抽屉
 * @param fullScreen 是否全屏模式（true 时抽屉占满屏幕）
 * @param pageSize 自定义抽屉页宽度（fullScreen 为 true 时不生效）
 * @param drawerWidth 抽屉宽度，默认 300dp（非全屏模式使用）
 *
 * 示例：
 * ```
 * // 普通抽屉模式
 * val drawerState = rememberMoveableDrawerState(drawerWidth = 250.dp)
 *
 * // 全屏抽屉模式
 * val drawerState = rememberMoveableDrawerState(fullScreen = true)
 * ```
 */
@Composable
fun rememberMoveableDrawerState(
    initiallyOpened: Boolean = false,
    fullScreen: Boolean = false,
    pageSize: ((Density, Int) -> Int)? = null,
    drawerWidth: Dp = 300.dp,
): MoveableDrawerState {
    val density = LocalDensity.current
    // The width is converted once per density and width pair. For example, 300.dp at density 2
    // gives 600 px, which becomes both page 0's width and the initial closed offset.
    val drawerWidthPx = remember(density, drawerWidth) { with(density) { drawerWidth.toPx().toInt() } }

    // Chooses how wide page 0 is: full screen uses the whole viewport, a caller-supplied pageSize
    // comes next, and otherwise the fixed drawer width in pixels is used.
    val pageSizeProvider = when {
        fullScreen -> { d: Density, viewportSize: Int -> viewportSize }
        pageSize != null -> pageSize
        else -> { d: Density, viewportSize: Int -> drawerWidthPx }
    }

    // Only page 0 takes the chosen width. Every other index (here just page 1) spans the full
    // viewport, so the main content always fills the screen.
    val pagerPageSize = remember(pageSizeProvider) {
        { d: Density, pageIndex: Int, viewportSize: Int ->
            when (pageIndex) {
                0 -> pageSizeProvider(d, viewportSize)
                else -> viewportSize
            }
        }
    }

    // Initial page 1 means closed and page 0 means open. The pager always has exactly two pages.
    val internalPagerState = rememberDrawerInternalPagerState(
        initialPage = if (initiallyOpened) 0 else 1,
        pageSize = pagerPageSize,
        pageCount = { 2 }
    )

    // 设置初始 offset（使用 offsetValue 初始化，会根据 fullScreen 状态计算正确的值）
    val configuration = LocalConfiguration.current
    // The viewport width in pixels is needed because in full-screen mode the closed offset is a
    // whole screen rather than the drawer width.
    val viewWidthPx = remember(density, configuration.pageViewWidth) {
        with(density) { configuration.pageViewWidth.dp.toPx().toInt() }
    }

    // 在组件渲染前同步设置 offset
    if (!initiallyOpened) {
        // 非初始打开状态，需要设置初始 offset
        // 仅在 offset 仍为 0 且 scrollView 尚未创建时设置
        val overWriteOffsetValue = if (fullScreen) viewWidthPx else drawerWidthPx
        // The offset is seeded only before the native scroll view exists and while the offset is
        // still zero. This keeps later recompositions from overwriting a position already reached
        // by scrolling.
        val needsInit = internalPagerState.kuiklyInfo.contentOffset == 0 &&
                internalPagerState.kuiklyInfo.scrollView == null
        if (needsInit) {
            // The native content offset and the compose-side offset get the same value so they
            // agree on the first frame. Without this, a closed drawer would start at offset 0,
            // which is the open position.
            internalPagerState.kuiklyInfo.contentOffset = overWriteOffsetValue
            internalPagerState.kuiklyInfo.composeOffset = overWriteOffsetValue
            // 确保 currentContentSize 足够大
            if (internalPagerState.kuiklyInfo.currentContentSize < overWriteOffsetValue * 3) {
                // Content size is raised to at least three times the offset, e.g. 1800 px for a
                // 600 px drawer, so the seeded offset lies inside the scrollable range.
                internalPagerState.kuiklyInfo.currentContentSize = overWriteOffsetValue * 3
            }
        }
    }

    // fullScreen 或 drawerWidth 变化时，请求立即重新对齐
    val trigger = remember { intArrayOf(if (fullScreen) 1 else 0, drawerWidthPx) }
    // The remembered array holds the last fullScreen flag (1 or 0) and the last drawer width in
    // pixels. A mismatch means one of them changed since the previous composition.
    if (trigger[0] != (if (fullScreen) 1 else 0) || trigger[1] != drawerWidthPx) {
        // The new values are stored before requesting alignment, so the request fires once per
        // change rather than on every later recomposition.
        trigger[0] = if (fullScreen) 1 else 0
        trigger[1] = drawerWidthPx
        internalPagerState.setNeedsImmediateAlignment(true)
    }

    // A new MoveableDrawerState is made only when the pager state, mode or drawer width changes;
    // otherwise the same instance is reused.
    return remember(internalPagerState, fullScreen, drawerWidth) {
        MoveableDrawerState(internalPagerState, fullScreen, drawerWidth)
    }
}

/**
 * 可移动的 ModalDrawer
 *
 * 用法:
 * ```
 * val drawerState = rememberMoveableDrawerState()
 * val scope = rememberCoroutineScope()
 *
 * MoveableDrawer(
 *     state = drawerState,
 *     drawerContent = {
 *         // 抽屉内容
 *         Column { ... }
 *     }
 * ) {
 *     // 主内容
 *     Button(onClick = { scope.launch { drawerState.toggle() } }) {
 *         Text("打开抽屉")
 *     }
 * }
 * ```
 *
 * @param state 抽屉状态
 * @param modifier 外部修饰符
 * @param scrimColor 遮罩颜色
 * @param drawerContent 抽屉内容
 * @param content 主内容
 */
@Composable
fun MoveableDrawer(
    state: MoveableDrawerState,
    modifier: Modifier = Modifier,
    scrimColor: Color = Color.Black.copy(alpha = 0.3f),
    drawerContent: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // Progress is read through derivedStateOf so the scrim below follows drawer movement.
    val drawerProgress by remember { derivedStateOf { state.progress } }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // 使用内部 DrawerHorizontalPager
        DrawerHorizontalPager(
            state = state.internalState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1
        ) { page ->
            when (page) {
                // Page 0 is the drawer. In normal mode its box is drawerWidth wide, matching the
                // page size computed in rememberMoveableDrawerState.
                0 -> {
                    // 抽屉侧：根据 fullScreen 决定宽度
                    val drawerModifier = if (state.fullScreen) {
                        // 全屏模式：占满屏幕
                        Modifier.fillMaxSize()
                    } else {
                        // 普通模式：使用 drawerWidth
                        Modifier.width(state.drawerWidth).fillMaxHeight()
                    }

                    Box(
                        modifier = drawerModifier,
                        contentAlignment = Alignment.TopStart
                    ) {
                        // 注册空点击事件，拦截抽屉区域的点击
                        MakeKuiklyComposeNode<DivView>(
                            { DivView() },
                            Modifier.fillMaxSize(),
                            {
                                // The empty handler is composed before drawerContent, so it lies
                                // beneath the drawer's own views and consumes taps on empty drawer
                                // space.
                                viewEvent.click {
                                }
                            }
                        )
                        drawerContent()
                    }
                }

                // Page 1 is the main content. The scrim is composed after content(), so it lies on
                // top of it.
                1 -> {
                    // 主内容侧
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // 主内容
                        content()

                        // 遮罩层 - 抽屉展开时显示（渐变显示）
                        if (drawerProgress > 0.01f) {
                            // The scrim appears only above 1% progress, and its alpha is scaled by
                            // progress. With the default 0.3 alpha at progress 0.5, the result is
                            // 0.15.
                            MakeKuiklyComposeNode<DivView>(
                                { DivView() },
                                Modifier.fillMaxSize()
                                    .background(scrimColor.copy(alpha = scrimColor.alpha * drawerProgress))
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        onClick = {
                                            coroutineScope.launch {
                                                state.close()
                                            }
                                        }
                                    ),
                                {
                                    // Closing is wired both to the compose clickable and to the
                                    // native DivView click event. Each one launches close() in the
                                    // composition's coroutine scope.
                                    viewEvent.click {
                                        coroutineScope.launch {
                                            state.close()
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
