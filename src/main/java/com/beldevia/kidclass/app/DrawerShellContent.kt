package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.ColumnScope
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier

/**
 * Wraps caller content in a full-width column, stacked from the top and aligned to the start edge.
 */
private class DrawerShellContent(
    private val content: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    private fun Content() {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Runs with ColumnScope as receiver, so children can use column-only modifiers such as
            // weight.
            content()
        }
    }

    @Composable fun invoke(scope: LazyItemScope) = Content()
}
