package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp

@Composable
private fun LoadingScreen() {
    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Image(
            painter = rememberAsyncImagePainter(model = StarPlanetArt.loadingLogo),
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).fillMaxWidth(0.52f).fillMaxHeight(0.7f),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun CatalogErrorScreen(reason: String?, onEvent: (Event) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF7F3EA)).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = reason ?: "课程目录暂不可用，请稍后再试",
            color = Color(0xFF9B2C2C),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(12.dp))
        // A tap only sends Event.RetryCatalog. This screen changes no state itself, so the retry
        // depends on whoever handles onEvent.
        StarPressButton(onClick = { onEvent(Event.RetryCatalog) }, modifier = Modifier.height(48.dp)) { }
    }
}

/**
 * The when has no else branch, so a new AppRoute fails to compile until it gets a title here.
 * Routes matched with "is" carry data, but their title ignores it.
 */
private fun AppRoute.placeholderTitle(): String = when (this) {
    AppRoute.Home -> "成长课堂"
    is AppRoute.Video -> "视频课程"
    is AppRoute.Audio -> "音频课程"
    is AppRoute.Episodes -> "课程选集"
    is AppRoute.Questions -> "明远叔叔答疑"
    AppRoute.Redeem -> "线上兑换"
    is AppRoute.Profile -> "个人中心"
    AppRoute.Support -> "帮助与支持"
    AppRoute.Login -> "短信登录"
    AppRoute.Loading -> "正在加载"
    AppRoute.Error -> "加载失败"
}
