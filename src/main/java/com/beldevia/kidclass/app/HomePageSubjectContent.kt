package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.beldevia.kidclass.production.CatalogHome
import com.tencent.kuikly.compose.animation.AnimatedContentScope
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier

class HomePageSubjectContent(
    private val catalog: CatalogHome,
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, subjectSlug: String) {
        val pageSeries = selectHomeSeries(catalog, subjectSlug)
        val subjectTheme = StarPlanetTheme.forSubject(subjectSlug)

        val cardScale = scale.shrunk(0.94f)
        // 卡片缩小后，起止两侧各自的水平偏移。
        val hiddenStartX = -(scale.x(113) + scale.startSurplus / 4)
        // End-side offset is the width the shrunk card loses over x(3648), minus the same 113
        // inset, plus a quarter of the end surplus.
        val hiddenEndX = (scale.x(3648) - cardScale.x(3648) - scale.x(113)) + scale.endSurplus / 4

        Box(
            modifier = Modifier.fillMaxSize().offset(scale.x(113), scale.y(77)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Box draws children in declaration order, so later ones paint on top. The mascot is
            // topmost. Only the audio card uses the start offset.
            HomeAudioCard(
                cardScale,
                subjectTheme,
                pageSeries,
                subjectSlug,
                hiddenStartX,
                onEvent,
            )
            HomeVideoCard(
                cardScale,
                subjectTheme,
                pageSeries,
                subjectSlug,
                hiddenEndX,
                onEvent,
            )
            HomeTasksCard(
                cardScale,
                hiddenEndX,
                onEvent,
            )
            HomeVideoArtwork(
                cardScale,
                subjectSlug,
                hiddenEndX,
            )
            HomeTasksArtwork(
                cardScale,
                hiddenEndX,
            )
            HomeMascot(
                cardScale,
                subjectSlug,
                onEvent,
            )
        }
    }
}
