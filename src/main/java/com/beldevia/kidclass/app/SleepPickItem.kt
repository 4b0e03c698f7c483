package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * One sleep-timer row per index. Picking always yields SleepPick.Minutes, never another option.
 */
internal class SleepPickItem(
    private val scale: ProtoScale,
    private val onPick: (SleepPick) -> Unit,
) : @Composable LazyItemScope.(index: Int, composer: Composer, changed: Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Options are 5, 10, 15, ... minutes.
        val minutes = (index + 1) * 5L
        StarPressButton(
            onClick = remember(onPick, minutes) { { onPick(SleepPick.Minutes(minutes)) } },
            modifier = Modifier.fillMaxWidth().height(scale.y(140).coerceAtLeast(44.dp)),
            shape = RectangleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
            contentPadding = PaddingValues(0.dp),
        ) { Text(text = "$minutes 分钟", fontSize = scale.text(58, min = 10), fontWeight = FontWeight.Bold) }
    }
}
