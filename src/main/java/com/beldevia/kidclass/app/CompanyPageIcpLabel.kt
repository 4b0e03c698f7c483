package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.material3.Text

/**
 * ICP filing number line for a lazy list item, muted colour, scaled size.
 */
private class CompanyPageIcpLabel(
    private val scale: ProtoScale,
) {
    @Composable
    private fun Content() {
        Text(
            text = "示ICP备00000000号-1",
            color = StarPlanetTheme.muted,
            fontSize = scale.text(46, 9),
        )
    }

    @Composable
    fun invoke(scope: LazyItemScope) = Content()
}
