/*
 * Draws a tappable customer-service entry: a transparent press button holding a mascot picture
 * with a name tag laid over its lower edge. The picture's width comes from the scale and its
 * height from a fixed aspect ratio. The tag's height comes from the scale too, and the button's
 * height is worked out from both sizes so that nothing is clipped. A private helper gives the
 * width of the tag's outline.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * These numbers are passed to scale.x and scale.y, and each result is given a dp floor where it is
 * used.
 */
private const val SERVICE_W = 520
private const val SERVICE_ART_W = 240

// 立绘的高宽比。
private const val SERVICE_ART_ASPECT = 1.1863354f
private const val SERVICE_LABEL_H = 110
private const val SERVICE_LABEL_PX = 46

/**
 * 「我是客服」入口：透明点击区，上方为立绘，底部为压在立绘下端的牌子。
 */
@Composable
fun ServiceMascotButton(
    scale: ProtoScale,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The 44dp floor keeps the picture usable when the scale comes out very small.
    val artW = scale.x(SERVICE_ART_W).coerceAtLeast(44.dp)
    // 立绘高度按固定宽高比随宽度缩放。
    val artH = artW * SERVICE_ART_ASPECT
    val labelH = scale.y(SERVICE_LABEL_H).coerceAtLeast(22.dp)
    // 牌子与立绘下端重叠 2/3 的牌子高度。
    val labelOverlap = labelH * 2f / 3f
    // Only the third of the tag that hangs below the picture adds height. For example, artW 100dp
    // gives artH about 118.6dp, and labelH 30dp then gives a total of about 128.6dp.
    val totalH = artH + labelH - labelOverlap
    StarPressButton(
        onClick = onClick,
        modifier = modifier
            .width(scale.x(SERVICE_W).coerceAtLeast(36.dp + artW))
            .height(totalH),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // The Box stacks its children in order, so the tag declared after the Image is drawn on
        // top of it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.profileService),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .width(artW)
                    .height(artH),
                contentScale = ContentScale.Fit,
            )
            // 底部牌子：外层为描边，内层承载文字。
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .height(labelH)
                    .background(StarPlanetTheme.page, scale.pill())
                    .padding(serviceTagRim(scale)),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(StarPlanetTheme.fieldRim, scale.pill())
                        .padding(horizontal = scale.x(40)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "我是客服",
                        fontSize = scale.text(SERVICE_LABEL_PX, 10),
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * The outline is the outer box's padding, which shows the page colour around the inner fill. It
 * never gets thinner than 2dp.
 */
private fun serviceTagRim(scale: ProtoScale): Dp = scale.square(6).coerceAtLeast(2.dp)
