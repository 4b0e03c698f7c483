package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.text.font.FontWeight

/**
 * Company name line for a lazy list item, bold in the theme's ink colour, sized by the scale.
 */
private class CompanyPageNameLabel(
    private val scale: ProtoScale,
) {
    @Composable
    private fun Content() {
        Text(
            text = "示例企业",
            color = StarPlanetTheme.ink,
            fontSize = scale.text(58, 10),
            fontWeight = FontWeight.Bold,
        )
    }

    @Composable
    fun invoke(scope: LazyItemScope) = Content()
}
