package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.text.font.FontWeight

/**
 * Bold label for a row; its font size comes from the shared scale, not a fixed unit.
 */
private class BirthdayPickerDayLabel(
    private val scale: ProtoScale,
) {
    @Composable
    private fun Content() {
        Text(
            text = "就选这天",
            fontSize = scale.text(64, 12),
            fontWeight = FontWeight.Bold,
        )
    }

    @Composable
    fun invoke(scope: RowScope) = Content()
}
