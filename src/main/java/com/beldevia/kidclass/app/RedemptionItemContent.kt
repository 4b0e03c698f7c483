package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.beldevia.kidclass.production.RedemptionItem
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.text.font.FontWeight

/**
 * Draws one redemption entry as a card in a lazy list.
 */
private class RedemptionItemContent(
  private val items: List<RedemptionItem>,
  private val scale: ProtoScale,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must be within items, or the lookup throws.
    val item = items[index]
    Column(
      modifier = Modifier
          .fillMaxWidth()
          .background(StarPlanetTheme.page, scale.blob(40, 40, 40, 40))
          .padding(scale.x(40)),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = item.maskedHint,
        color = StarPlanetTheme.ink,
        fontSize = scale.text(56, 10),
        fontWeight = FontWeight.Bold,
      )
      // With no package label the line is left out entirely, so cards can differ in height.
      item.packageLabel?.let {
        Text(
          text = it,
          color = StarPlanetTheme.fieldRim,
          fontSize = scale.text(48, 9),
          fontWeight = FontWeight.Bold,
        )
      }
      // An empty title list still yields an empty text line that keeps its place.
      Text(
        text = item.targetTitles.joinToString(" · "),
        color = StarPlanetTheme.muted,
        fontSize = scale.text(44, 9),
      )
      Text(
        text = item.redeemedAt,
        color = StarPlanetTheme.muted,
        fontSize = scale.text(40, 8),
      )
    }
  }
}
