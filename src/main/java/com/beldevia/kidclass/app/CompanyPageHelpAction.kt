package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

/**
 * List row whose tap only sends an OpenRoute event for Support; whoever handles onEvent navigates.
 */
private class CompanyPageHelpAction(
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit,
) {
    @Composable
    private fun Content() {
        RightPageAction(
            scale,
            "帮助与支持",
            true,
        ) { onEvent(Event.OpenRoute(AppRoute.Support)) }
    }

    @Composable
    fun invoke(scope: LazyItemScope) = Content()
}
