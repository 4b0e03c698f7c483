package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.sp

/**
 * Button content kept as object fields, so each lambda is created once and passed with the same
 * identity on every recomposition.
 */
object BeldeviaRootPageComposables {
    val emptyRowSlotA: @Composable RowScope.() -> Unit = {}
    val emptyRowSlotB: @Composable RowScope.() -> Unit = {}
    /**
     * The only label here that sets white text and the theme font family.
     */
    val gotItLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "知道了",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = StarPlanetTheme.fontFamily
        )
    }
    val laterLabel: @Composable RowScope.() -> Unit = {
        Text("稍后", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
    val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("去更新", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
    val backLabel: @Composable RowScope.() -> Unit = {
        Text("返回")
    }
    val reloadLabel: @Composable RowScope.() -> Unit = {
        Text("重新加载课程")
    }
}
