package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldevia.kidclass.production.RegionNames
import com.tencent.kuikly.compose.animation.core.animateDpAsState
import com.tencent.kuikly.compose.animation.core.spring
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.*
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.zIndex

@Composable
private fun RegionDrawer(
    scope: BoxScope,
    scale: ProtoScale,
    currentProvince: String,
    currentCity: String,
    onPick: (province: String, city: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Re-keyed on currentProvince, so the highlighted province resets when the caller's province
    // changes. An unknown name falls back to the first province, which requires a non-empty
    // province list.
    val provinceState = remember(currentProvince) {
        mutableStateOf(RegionNames.province(currentProvince) ?: RegionNames.provinces.first())
    }
    var query by remember { mutableStateOf("") }
    // Recomputed only when the query text changes, not on every recomposition.
    val matches = remember(query) { matchRegions(query) }
    PickerScrim(scope, scale, onDismiss)
    DismissOnBack(onDismiss)
    var entered by remember { mutableStateOf(false) }
    // Runs once, after the first composition, so the slide starts at drawerWidth and then animates
    // to 0.
    LaunchedEffect(Unit) {
        entered = true
    }
    // The width includes endOverhang, and the offset below shifts the box right by the same
    // amount, so that extra strip sits beyond the TopEnd edge.
    val drawerWidth = scale.x(1720) + scale.endOverhang
    // Starts pushed off the right edge and springs into place once entered.
    val slide by animateDpAsState(
        if (entered) 0.dp else drawerWidth,
        animationSpec = spring(dampingRatio = 1f, stiffness = 400f),
        label = "regionSlideIn",
    )
    Box(
        modifier = with(scope) { Modifier.zIndex(21f).align(Alignment.TopEnd) }
            .offset(x = scale.endOverhang + slide)
            .width(drawerWidth)
            .fillMaxHeight()
            .background(StarPlanetTheme.page, scale.blob(120, 0, 0, 120))
            .padding(
                start = scale.x(70),
                top = scale.y(40),
                end = scale.x(50) + scale.endInset,
                bottom = scale.y(50),
            ),
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "你在哪座城市",
                    Modifier.weight(1f),
                    color = StarPlanetTheme.ink,
                    fontSize = scale.text(72, 14),
                    fontWeight = FontWeight.Bold,
                )
                CloseCross(scale, onDismiss)
            }
            Spacer(Modifier.height(scale.y(16)))
            // Keeps the search box at least 48dp tall when scale.y(180) is smaller.
            Box(
                Modifier.fillMaxWidth().height(scale.y(180).coerceAtLeast(48.dp)),
            ) {
                OutlinedPill(scale, strokeWidth = 6) {
                    Row(Modifier.fillMaxSize().padding(horizontal = scale.x(50)), verticalAlignment = Alignment.CenterVertically) {
                        StarPlanetField(
                            scale = scale,
                            value = query,
                            // The search text is capped at 20 characters.
                            onValueChange = { query = it.take(20) },
                            placeholder = "搜索省份或城市",
                            modifier = Modifier.fillMaxSize(),
                            fontSize = 66,
                            minFontSize = 12,
                        )
                    }
                }
            }
            Spacer(Modifier.height(scale.y(24)))
            // A blank or whitespace-only query shows the province and city browser; anything else
            // shows search results.
            if (query.isBlank()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    ColumnHeading(scale, "省份", Modifier.weight(1f))
                    Spacer(Modifier.width(scale.x(40)))
                    ColumnHeading(scale, "城市", Modifier.weight(1f))
                }
                Spacer(Modifier.height(scale.y(12)))
                Row(Modifier.weight(1f).fillMaxWidth().clip(RectangleShape), verticalAlignment = Alignment.Top) {
                    LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
                        // Compose lazy keys must be unique, so province codes must not repeat.
                        items(RegionNames.provinces.size, key = { RegionNames.provinces[it].code }) { index ->
                            ProvinceItem(scale, provinceState, index)
                        }
                    }
                    // The 40-unit width matches the spacer between the headings, keeping each
                    // heading over its column.
                    Box(Modifier.width(scale.x(40)).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        // Keeps the divider at least 1dp wide on small scales.
                        Box(Modifier.width(scale.x(4).coerceAtLeast(1.dp)).fillMaxHeight().background(StarPlanetTheme.muteFill))
                    }
                    LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
                        // Reads provinceState.value, so picking a province recomposes this list
                        // with its cities.
                        items(provinceState.value.cities.size, key = { provinceState.value.cities[it].code }) { index ->
                            CityItem(scale, currentProvince, currentCity, onPick, provinceState, index)
                        }
                    }
                }
            } else if (matches.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        "没有找到这个地方",
                        color = StarPlanetTheme.muted,
                        fontSize = scale.text(60, 11),
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxWidth().clip(RectangleShape)) {
                    // Keyed by city code, so the cities in matches must have distinct codes.
                    items(matches.size, key = { matches[it].second.code }) { index ->
                        CityMatchItem(matches, scale, onPick, index)
                    }
                }
            }
        }
    }
}
