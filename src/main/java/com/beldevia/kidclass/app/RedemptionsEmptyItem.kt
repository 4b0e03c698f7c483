package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.text.font.FontWeight

private class RedemptionsEmptyItem(
    private val scale: ProtoScale
) {

@Composable
    fun LazyItemScope.Content() {
        // The muted colour sets this row apart from real redemption records.
        Text("暂无兑换记录", color = StarPlanetTheme.muted, fontSize = scale.text(58, 10), fontWeight = FontWeight.Bold)
    }
}
