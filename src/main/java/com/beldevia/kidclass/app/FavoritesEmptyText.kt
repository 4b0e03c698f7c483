package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.text.font.FontWeight

/**
 * Placeholder saying there are no favorites yet and that tapping the heart beside a lesson adds
 * one.
 */
private class FavoritesEmptyText(
    private val scale: ProtoScale,
) {
    @Composable
    private fun Content() {
        Text(
            "还没有收藏。在课时旁点一下心形，就会收在这里。",
            color = StarPlanetTheme.muted,
            fontSize = scale.text(58, 10),
            fontWeight = FontWeight.Bold,
        )
    }

    @Composable
    fun invoke(scope: LazyItemScope) = Content()
}
