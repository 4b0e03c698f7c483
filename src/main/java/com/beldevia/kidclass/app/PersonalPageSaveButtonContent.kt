package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.alpha
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight

private class PersonalPageSaveButtonContent(
    private val saving: Boolean,
    private val state: ExperienceAppState,
    private val scale: ProtoScale
) {

@Composable
    fun RowScope.Content() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Drawn at 0.55 alpha while saving; it fills the box and the label is centred over it.
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.profileSave),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(if (saving) 0.55f else 1f),
                contentScale = ContentScale.Fit
            )
            Text(
                text = when {
                    // Checked before failure, so while a retry is pending the label reads as
                    // saving even if the earlier failure is still recorded.
                    state.profileUpdate.pendingOperationId != null -> "保存中…"
                    state.profileUpdate.failure != null -> "重试保存"
                    else -> "确认保存"
                },
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = scale.text(66, 11),
                fontWeight = FontWeight.Bold
            )
        }
    }
}
