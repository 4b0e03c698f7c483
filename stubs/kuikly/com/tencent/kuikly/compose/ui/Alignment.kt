// Stands in for the Kuikly framework: alignments, kept as android.view.Gravity values.
package com.tencent.kuikly.compose.ui

import android.view.Gravity

/**
 * Each value here is only an android.view.Gravity flag set, with no align function, whereas
 * Compose's Alignment computes an offset from sizes.
 */
interface Alignment {
    interface Horizontal
    interface Vertical

    companion object {
        val TopStart: Alignment = GravityAlignment(Gravity.TOP or Gravity.START)
        val TopCenter: Alignment = GravityAlignment(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        val TopEnd: Alignment = GravityAlignment(Gravity.TOP or Gravity.END)
        val CenterStart: Alignment = GravityAlignment(Gravity.CENTER_VERTICAL or Gravity.START)
        val Center: Alignment = GravityAlignment(Gravity.CENTER)
        val CenterEnd: Alignment = GravityAlignment(Gravity.CENTER_VERTICAL or Gravity.END)
        val BottomStart: Alignment = GravityAlignment(Gravity.BOTTOM or Gravity.START)
        val BottomCenter: Alignment = GravityAlignment(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        val BottomEnd: Alignment = GravityAlignment(Gravity.BOTTOM or Gravity.END)

        val Start: Horizontal = GravityHorizontal(Gravity.START)
        val CenterHorizontally: Horizontal = GravityHorizontal(Gravity.CENTER_HORIZONTAL)
        val End: Horizontal = GravityHorizontal(Gravity.END)

        val Top: Vertical = GravityVertical(Gravity.TOP)
        val CenterVertically: Vertical = GravityVertical(Gravity.CENTER_VERTICAL)
        val Bottom: Vertical = GravityVertical(Gravity.BOTTOM)
    }
}

internal data class GravityAlignment(val gravity: Int) : Alignment
internal data class GravityHorizontal(val gravity: Int) : Alignment.Horizontal
internal data class GravityVertical(val gravity: Int) : Alignment.Vertical

internal val Alignment.gravity: Int get() = (this as GravityAlignment).gravity
internal val Alignment.Horizontal.gravity: Int get() = (this as GravityHorizontal).gravity
internal val Alignment.Vertical.gravity: Int get() = (this as GravityVertical).gravity
