package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.text.font.FontWeight

private object TasksDialogComposables {
    val emptyRowSlotA: @Composable RowScope.() -> Unit = {}
    val emptyRowSlotB: @Composable RowScope.() -> Unit = {}
    /**
     * White bold text at the default size and font family.
     */
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text("重新读取", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
