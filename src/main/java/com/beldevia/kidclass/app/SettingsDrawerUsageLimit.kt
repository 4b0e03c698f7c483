package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldevia.kidclass.production.UsageLimitStore
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.text.font.FontWeight

private class SettingsDrawerUsageLimit(
    private val scale: ProtoScale,
) {
    /** 点击循环 关闭→15→30→45→60→关闭，并保存所选分钟数。 */
    @Composable
    operator fun invoke() {
        // Read from the store once when this enters composition; later changes made to the store
        // elsewhere are not picked up here.
        var minutes by remember { mutableStateOf(UsageLimitStore.limitMinutes()) }
        // An unkeyed remember is enough because the lambda reads minutes through its state
        // delegate on every tap.
        val cycle = remember {
            {
                // Any value outside 0/15/30/45, including 60 or an unexpected stored number, wraps
                // to 0 (off).
                val next = when (minutes) {
                    0 -> 15
                    15 -> 30
                    30 -> 45
                    45 -> 60
                    else -> 0
                }
                // Saving first means a save that throws leaves the shown value unchanged.
                UsageLimitStore.saveLimitMinutes(next)
                minutes = next
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 点击区占满剩余宽度，当前值标签显示在行尾。
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                DrawerRow(
                    scale = scale,
                    label = "使用时长提醒",
                    suffixArrow = false,
                    onClick = cycle,
                )
            }
            Text(
                text = if (minutes == 0) "关闭" else "$minutes 分钟",
                modifier = Modifier.padding(end = scale.x(56)),
                color = StarPlanetTheme.fieldRim,
                fontSize = scale.text(62, 10),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
