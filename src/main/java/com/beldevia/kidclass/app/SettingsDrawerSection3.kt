package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.text.font.FontWeight

private class SettingsDrawerSection3(
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit
) {
    @Composable
    fun Content() {
        DrawerRow(scale, "用户反馈") { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Feedback))) }

        DrawerDivider(scale)

        DrawerRow(scale, "帮助与支持") { onEvent(Event.OpenRoute(AppRoute.Support)) }

        DrawerDivider(scale)

        // Unlike the rows above, this row has no tap handler; it only displays text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = scale.x(56), vertical = scale.y(44)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "客服微信",
                color = StarPlanetTheme.ink,
                fontSize = scale.text(62, 10),
                fontWeight = FontWeight.Bold
            )
            // The weighted spacer takes all leftover width, pushing the value to the right edge
            // while the label stays at the start.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "12345678901",
                color = StarPlanetTheme.muted,
                fontSize = scale.text(62, 10),
                fontWeight = FontWeight.Bold
            )
        }
    }
}
