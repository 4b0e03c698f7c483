package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.beldevia.kidclass.production.ClientUpdate
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp

/**
 * Full-screen update prompt. onLater is reached both from the scrim and from the 稍后 button, so it
 * must cope with being the result of either path. The scrim colour is ARGB, and 0x66 alpha is
 * 102/255, about 40% black. pressFeedback is off so the whole screen does not react visibly to a
 * tap, and zero content padding lets the inner Box cover the entire scrim.
 */
@Composable
private fun ClientUpdateCard(
    update: ClientUpdate,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    // 全屏半透明蒙层，点击即「稍后」。
    StarPressButton(
        onClick = onLater,
        modifier = Modifier.fillMaxSize(),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0x66000000),
            contentColor = StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
        pressFeedback = false,
    ) {
        // The Column has no click handler of its own, so a tap on the card body outside the two
        // buttons still goes to the scrim's onLater.
        Box(modifier = Modifier.fillMaxSize()) {
            // 更新卡本体，居中于蒙层之上。
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(StarPlanetTheme.page, RoundedCornerShape(28.dp))
                    .padding(horizontal = 40.dp, vertical = 26.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("发现新版本", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = StarPlanetTheme.ink)
                Spacer(Modifier.height(10.dp))
                // publishedLabel is placed directly before 发布 with no separator, so it must
                // already be display-ready text.
                Text(
                    "${update.publishedLabel}发布的新版本已经可以下载，更新后再继续学习吧",
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    color = StarPlanetTheme.inkSoft,
                )
                Spacer(Modifier.height(20.dp))
                // The 999.dp corner radius is larger than half of any button height here, which
                // gives both buttons fully rounded pill ends.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // 稍后（次要）。
                    StarPressButton(
                        onClick = onLater,
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = StarPlanetTheme.muteFill,
                            contentColor = StarPlanetTheme.ink,
                        ),
                        contentPadding = PaddingValues(horizontal = 26.dp, vertical = 10.dp),
                    ) { Text("稍后", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                    // 更新（主要）。
                    StarPressButton(
                        onClick = onUpdate,
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = StarPlanetTheme.fieldRim,
                            contentColor = Color.White,
                        ),
                        contentPadding = PaddingValues(horizontal = 26.dp, vertical = 10.dp),
                    ) { Text("更新", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}
