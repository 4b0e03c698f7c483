package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.unit.sp

private object ProfileScreenComposables {
    val emptyRowSlot: @Composable RowScope.() -> Unit = {}
    /**
     * A plain "×" character in theme ink at 24sp, not an icon resource.
     */
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("×", color = StarPlanetTheme.ink, fontSize = 24.sp)
    }
}
