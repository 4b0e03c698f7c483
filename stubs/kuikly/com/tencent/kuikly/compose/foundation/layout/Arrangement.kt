// Stands in for the Kuikly framework: how a Row or Column spreads its children.
package com.tencent.kuikly.compose.foundation.layout

import android.view.Gravity
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.gravity
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.dp

object Arrangement {
    interface Horizontal
    interface Vertical
    interface HorizontalOrVertical : Horizontal, Vertical

    val Start: Horizontal = Arranged(Gravity.START)
    val End: Horizontal = Arranged(Gravity.END)
    val Top: Vertical = Arranged(Gravity.TOP)
    val Bottom: Vertical = Arranged(Gravity.BOTTOM)
    val Center: HorizontalOrVertical = Arranged(Gravity.CENTER)
    val SpaceBetween: HorizontalOrVertical = Arranged(Gravity.NO_GRAVITY, spaceBetween = true)

    fun spacedBy(space: Dp): HorizontalOrVertical = Arranged(Gravity.NO_GRAVITY, space)
    fun spacedBy(space: Dp, alignment: Alignment.Horizontal): Horizontal = Arranged(alignment.gravity, space)
}

/** [gravity] places the children along the main axis (NO_GRAVITY: at its start). */
internal data class Arranged(
    val gravity: Int,
    val space: Dp = 0.dp,
    val spaceBetween: Boolean = false,
) : Arrangement.HorizontalOrVertical
