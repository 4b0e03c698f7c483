/*
 * Maps sizes from a 3840×2160 design canvas onto the real viewport with one factor: the smaller of
 * the width and height ratios, so layouts keep their shape and fit. Instances come from
 * forViewport, and shrunk or withEdges return changed copies. The x, y, square and text methods
 * and the shapes all multiply design pixels by that factor.
 */
package com.beldevia.kidclass.app

import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.TextUnit
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp
import kotlin.math.roundToInt

class ProtoScale private constructor(
    private val widthDp: Float,
    private val heightDp: Float,
    val startInset: Dp = 0.dp,
    val endInset: Dp = 0.dp,
    val startSurplus: Dp = 0.dp,
    val endSurplus: Dp = 0.dp,
) {
    /**
     * For example, a 1920×1200 viewport gives min(0.5, 0.556) = 0.5, so the design area becomes
     * 1920×1080 and 120dp of height stays unused.
     */
    val uniform: Float = minOf(widthDp / PROTO_WIDTH, heightDp / PROTO_HEIGHT)
    val horizontal = uniform
    val vertical = horizontal

    val designWidthDp = PROTO_WIDTH * vertical
    val designHeightDp = PROTO_HEIGHT * vertical
    val startOverhang: Dp = startInset + startSurplus
    val endOverhang: Dp = endInset + endSurplus
    /**
     * Total width including both side overhangs; when no edges are set, it equals designWidthDp.
     */
    val bleedWidth: Dp = designWidthDp.dp + startOverhang + endOverhang
    val typography = vertical

    fun x(px: Int): Dp = (horizontal * px).dp
    fun y(px: Int): Dp = (vertical * px).dp
    fun square(px: Int): Dp = (uniform * px).dp

    /**
     * Rounds the scaled size, then raises it to minimumSp if needed: at factor 0.2, 46px gives
     * 9.2, which rounds to 9 and is then raised to 11.
     */
    fun text(px: Int, minimumSp: Int = 9): TextUnit =
        maxOf((px * typography).roundToInt(), minimumSp).sp

    fun lineHeight(px: Int, minimumSp: Int = 9, ratio: Float = LINE_HEIGHT_RATIO): TextUnit =
        (text(px, minimumSp).value * ratio).sp

    /**
     * Scales the viewport rather than the factor, so uniform shrinks by the same factor; the edge
     * values are kept.
     */
    fun shrunk(factor: Float): ProtoScale {
        require(factor > 0f && factor <= 1f) { "shrink factor out of range" }
        return ProtoScale(
            widthDp * factor,
            heightDp * factor,
            startInset,
            endInset,
            startSurplus,
            endSurplus,
        )
    }

    fun withEdges(startInset: Dp, endInset: Dp, sideSurplus: Dp): ProtoScale = ProtoScale(
        widthDp,
        heightDp,
        startInset,
        endInset,
        sideSurplus,
        sideSurplus,
    )

    fun blob(topStart: Int, topEnd: Int, bottomEnd: Int, bottomStart: Int): RoundedCornerShape =
        RoundedCornerShape(square(topStart), square(topEnd), square(bottomEnd), square(bottomStart))

    fun pill(): RoundedCornerShape = RoundedCornerShape(999.dp)

    companion object {
        const val PROTO_WIDTH = 3840f
        const val PROTO_HEIGHT = 2160f
        const val MINIMUM_TOUCH_TARGET_DP = 44
        private const val LINE_HEIGHT_RATIO = 1.32f

        fun forViewport(widthDp: Float, heightDp: Float): ProtoScale {
            require(widthDp > 0f && heightDp > 0f) { "viewport dimensions must be positive" }
            return ProtoScale(widthDp, heightDp)
        }
    }
}
