package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.text.font.FontWeight

/**
 * Matches SleepPickItem's label: the text scale is 58, never below 10, and bold. The minutes value
 * is shown as given.
 */
internal class SleepMinutesLabel(
    private val minutes: Long,
    private val scale: ProtoScale,
) : @Composable RowScope.(composer: Composer, changed: Int) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) = Text(text = "$minutes 分钟", fontSize = scale.text(58, min = 10), fontWeight = FontWeight.Bold)
}
