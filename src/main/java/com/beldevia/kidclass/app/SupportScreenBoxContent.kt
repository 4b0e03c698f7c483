package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxWithConstraintsScope
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun BoxWithConstraintsScope.SupportScreenBoxContent(
    scale: ProtoScale,
    state: ExperienceAppState,
    onEvent: (Event) -> Unit,
    showingContact: MutableState<Boolean>,
) {
    // Content area starts below the header and fills the rest, leaving room at the bottom.
    val gridTopDp = scale.y(220) + scale.square(236).coerceAtLeast(52.dp)
    // Height is what remains below gridTopDp after a bottom margin of scale.y(110), kept at least
    // 1.dp so a short screen never gives zero or negative height.
    Box(
        modifier =
            Modifier
                .offset(y = gridTopDp)
                .fillMaxWidth()
                .height((maxHeight - gridTopDp - scale.y(110)).coerceAtLeast(1.dp)),
    ) {
        // The caller owns showingContact; the back button below reads and clears this same state.
        if (showingContact.value) {
            MoreContactCard(scale, { showingContact.value = false })
        } else {
            MoreTileGrid(
                scale,
                state.clientUpdate,
                { showingContact.value = true },
                { onEvent(Event.OpenClientUpdate) },
            )
        }
    }

    StarBackButton(scale, StarPlanetArt.backWarm) {
        // Back first closes the contact card, otherwise leaves the screen.
        if (showingContact.value) {
            showingContact.value = false
        } else {
            onEvent(Event.Back)
        }
    }
}
