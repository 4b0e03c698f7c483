package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.text.font.FontWeight

/** 服务抽屉中居中显示的客服标题。 */
internal class ServiceDrawerSlogan(private val scale: ProtoScale) : @Composable () -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed wherever a composable
     * lambda is expected.
     */
    @Composable override fun invoke() {
        // The band spans full width, and its height comes from scale.y so it scales with the
        // layout.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(scale.y(150)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Modifier.align(Alignment.Center) overrides the box's TopStart alignment, so the
            // title is centered both ways in the band.
            Text(
                text = "青禾AI客服",
                modifier = Modifier.align(Alignment.Center),
                color = StarPlanetTheme.ink,
                fontSize = scale.text(72, 11),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
