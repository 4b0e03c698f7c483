package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.layout.ContentScale

private object HomeScreenComposables {
    /**
     * Crop scales the image to cover the box and trims overflow; a null description keeps screen
     * readers from announcing it.
     */
    val cloudBackdrop: @Composable BoxScope.() -> Unit = {
        Image(
            painter = rememberAsyncImagePainter(StarPlanetArt.cloud),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
