/*
 * Renders a support screen as a panel that springs in from the end edge over a transparent
 * backdrop. SupportScreen owns a showingContact flag and hands it to SupportScreenBoxContent,
 * which shows either a two-column tile grid or a contact card. The back button and the
 * DismissOnBack callback both clear that flag first, and emit Event.Back only when the card is
 * already closed. A tile is pressable only if it is a contact tile, or if it is the update tile
 * while state.clientUpdate is non-null. Every size comes from ProtoScale helpers, with dp floors
 * where small screens need them.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldevia.kidclass.production.ClientUpdate
import com.beldevia.kidclass.production.productionClientVersion
import com.tencent.kuikly.compose.animation.core.Spring
import com.tencent.kuikly.compose.animation.core.animateDpAsState
import com.tencent.kuikly.compose.animation.core.spring
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.clickable
import com.tencent.kuikly.compose.foundation.interaction.MutableInteractionSource
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.BoxWithConstraints
import com.tencent.kuikly.compose.foundation.layout.BoxWithConstraintsScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * These values are interpolated as-is into the contact card text built by MoreContactCard.
 */
const val SUPPORT_EMAIL = "support@mail.example"
const val SUPPORT_WECHAT = "00000000000"
const val COMPANY_NAME = "示例企业"
const val ICP_RECORD = "ICP备00000000号"

/**
 * The six entries are chunked into three rows of two, in list order. A contact entry opens the
 * contact card. The update entry's look and behaviour depend on whether a ClientUpdate is
 * available.
 */
private val MORE_ENTRIES = listOf(
    MoreEntry("进步榜", StarPlanetArt.moreProgress, Color(0xFF4DC85A)),
    MoreEntry("更新通知", StarPlanetArt.moreUpdate, Color(0xFF5979FF), update = true),
    MoreEntry("知识勋章", StarPlanetArt.moreMedal, Color(0xFFFF8A00)),
    MoreEntry("购买咨询", StarPlanetArt.morePurchase, Color(0xFFFF61C9), contact = true),
    MoreEntry("科学家集卡", StarPlanetArt.moreCards, Color(0xFFB35DF3)),
    MoreEntry("售后咨询", StarPlanetArt.moreAfterSale, Color(0xFFF05254), contact = true),
)

@Composable
fun SupportScreen(
    state: ExperienceAppState,
    onEvent: (Event) -> Unit,
) {
    // The flag is held here and passed down as a MutableState, so the grid, the card, the back
    // button and DismissOnBack all read and write the same value. It resets to false whenever
    // SupportScreen leaves composition.
    val showingContact = remember { mutableStateOf(false) }
    if (showingContact.value) {
        // DismissOnBack is composed only while the card is shown, and its callback just returns to
        // the tile grid.
        DismissOnBack { showingContact.value = false }
    }
    StarPlanetSurface(Color.Transparent) { scale ->
        StarPressButton(
            onClick = { onEvent(Event.Back) },
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = -scale.startOverhang)
                .width(scale.startOverhang.coerceAtLeast(1.dp))
                .fillMaxHeight(),
            shape = RoundedCornerShape(0.dp),
            colors = ButtonDefaults.buttonColors(Color.Transparent, Color.Transparent),
            contentPadding = PaddingValues(0.dp),
        ) {}
        // Two transparent buttons turn a tap outside the panel into Event.Back. This full-size one
        // covers the surface. The strip above it is shifted left by startOverhang to cover that
        // overhang, and is kept at least 1dp wide so it still has a size when the overhang is
        // zero.
        StarPressButton(
            onClick = { onEvent(Event.Back) },
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(0.dp),
            colors = ButtonDefaults.buttonColors(Color.Transparent, Color.Transparent),
            contentPadding = PaddingValues(0.dp),
        ) {}

        // Starts off-screen and slides in once composed.
        var panelEntered by remember { mutableStateOf(false) }
        // The effect runs once, after the first composition has already used panelEntered = false.
        // The animation therefore starts from the off-screen shift and springs to 0. Without it
        // the panel would stay hidden.
        LaunchedEffect(Unit) {
            panelEntered = true
        }
        // The panel width includes endOverhang so the panel can reach into the end overhang once
        // it is offset by that amount below.
        val panelWidth = scale.x(2637) + scale.endOverhang
        // The target is 0 once the panel has entered. Before that it is the full panel width plus
        // the rim inset, which pushes the panel entirely past the end edge. The no-bounce spring
        // keeps it from overshooting.
        val panelShift by animateDpAsState(
            if (panelEntered) 0.dp else scale.square(22) + panelWidth,
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioNoBouncy,
                stiffness = Spring.StiffnessMediumLow,
            ),
            label = "supportSlideIn",
        )
        // Offsetting by endOverhang plus panelShift puts the panel's end into the overhang area.
        // The empty clickable consumes taps so they never reach the full-size Back button beneath.
        // Padding on every side except the end lets the rim colour show as a border around the
        // inner fill.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = scale.endOverhang + panelShift)
                .width(panelWidth)
                .fillMaxHeight()
                // Taps inside the panel stop here, so they never reach the Back button beneath.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .background(
                    color = StarPlanetTheme.panelRim,
                    shape = scale.blob(150, 0, 0, 150),
                )
                .padding(
                    start = scale.square(22),
                    top = scale.square(22),
                    bottom = scale.square(22),
                ),
        ) {
            // BoxWithConstraints supplies the maxHeight that SupportScreenBoxContent uses to fit
            // the grid between the header and the bottom margin.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .background(StarPlanetTheme.panelFill, scale.blob(140, 0, 0, 140)),
            ) {
                SupportScreenBoxContent(scale, state, onEvent, showingContact)
            }
        }
    }
}

/**
 * Each row takes weight 1, so three rows share the column height left after two gaps of y(100).
 * Within a row, two tiles of x(1049) plus an x(180) gap give x(2278), exactly the column width.
 */
@Composable
private fun BoxScope.MoreTileGrid(
    scale: ProtoScale,
    update: ClientUpdate?,
    onContact: () -> Unit,
    onUpdate: () -> Unit,
) {
    Column(
        modifier = Modifier
            .align(Alignment.TopStart)
            .offset(scale.x(172))
            .width(scale.x(2278))
            .fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(scale.y(100)),
    ) {
        // Six entries give three rows. An odd count would leave the last row holding a single tile
        // at its start.
        MORE_ENTRIES.chunked(2).forEach { row ->
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(scale.x(180)),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { entry ->
                    MoreTile(
                        scale = scale,
                        entry = entry,
                        update = update,
                        onContact = onContact,
                        onUpdate = onUpdate,
                        modifier = Modifier
                            .width(scale.x(1049))
                            .fillMaxHeight(),
                    )
                }
            }
        }
    }
}

@Composable
private fun MoreTile(
    scale: ProtoScale,
    entry: MoreEntry,
    update: ClientUpdate?,
    onContact: () -> Unit,
    onUpdate: () -> Unit,
    modifier: Modifier,
) {
    // hasUpdate is true only for the update entry, and only when a ClientUpdate is present.
    val hasUpdate = entry.update && update != null
    // Only contact tiles and an available update are pressable.
    if (entry.contact || hasUpdate) {
        // Contact takes precedence, so an entry flagged both ways would open the contact card
        // rather than the update.
        StarPressButton(
            onClick = if (entry.contact) onContact else onUpdate,
            modifier = modifier,
            shape = scale.blob(70, 70, 70, 70),
            colors = ButtonDefaults.buttonColors(
                containerColor = StarPlanetTheme.surface,
                contentColor = entry.accent,
            ),
            contentPadding = PaddingValues(0.dp),
        ) {
            MoreTileContent(
                scale = scale,
                entry = entry,
                subtitle = if (hasUpdate) "有新版本" else null,
                subtitleColor = entry.accent,
            )
        }
    } else {
        // A non-pressable tile draws the same shape and colour as a plain Box, so it looks like a
        // button but ignores taps.
        Box(
            modifier = modifier.background(StarPlanetTheme.surface, scale.blob(70, 70, 70, 70)),
        ) {
            MoreTileContent(
                scale = scale,
                entry = entry,
                subtitle = if (entry.update) "当前 ${productionClientVersion()}" else "敬请期待",
            )
        }
    }
}

/**
 * Lays out icon, label and an optional subtitle in one vertically centred row, inset from the
 * tile's start. subtitleColor stays muted unless the caller passes an accent.
 */
@Composable
private fun MoreTileContent(
    scale: ProtoScale,
    entry: MoreEntry,
    subtitle: String?,
    subtitleColor: Color = StarPlanetTheme.muted,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = scale.x(90)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is floored at 24dp so it stays visible when the scale shrinks the prototype
            // size below that.
            Image(
                rememberAsyncImagePainter(entry.artwork),
                null,
                Modifier.size(scale.square(154).coerceAtLeast(24.dp)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(scale.x(70)))
            Text(
                entry.label,
                color = entry.accent,
                fontSize = scale.text(84, 12),
                fontWeight = FontWeight.Bold,
            )
            // The gap is added only together with a subtitle, so subtitle-less tiles have no
            // trailing space.
            if (subtitle != null) {
                Spacer(Modifier.width(scale.x(50)))
                Text(
                    subtitle,
                    color = subtitleColor,
                    fontSize = scale.text(52, 9),
                )
            }
        }
    }
}

/**
 * The card is centred with the grid's own width, lists the support constants, and calls onBack to
 * return to the tiles.
 */
@Composable
private fun BoxScope.MoreContactCard(
    scale: ProtoScale,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .align(Alignment.Center)
            .width(scale.x(2278))
            .background(StarPlanetTheme.surface, scale.blob(70, 70, 70, 70))
            .padding(scale.x(120)),
        verticalArrangement = Arrangement.spacedBy(scale.y(46)),
    ) {
        Text(
            "联系客服",
            color = StarPlanetTheme.ink,
            fontSize = scale.text(96, 14),
            fontWeight = FontWeight.Bold,
        )
        Text(
            "客服微信：$SUPPORT_WECHAT",
            color = StarPlanetTheme.ink,
            fontSize = scale.text(62, 10),
        )
        Text(
            "客服邮箱：$SUPPORT_EMAIL",
            color = StarPlanetTheme.ink,
            fontSize = scale.text(62, 10),
        )
        Text(
            COMPANY_NAME,
            color = StarPlanetTheme.inkSoft,
            fontSize = scale.text(56, 9),
        )
        Text(
            ICP_RECORD,
            color = StarPlanetTheme.muted,
            fontSize = scale.text(50, 9),
        )
        StarPressButton(
            onClick = onBack,
            modifier = Modifier
                .width(scale.x(560))
                .height(scale.y(190).coerceAtLeast(44.dp)),
            shape = scale.pill(),
            colors = ButtonDefaults.buttonColors(StarPlanetTheme.tasks, Color.White),
        ) {
            Text(
                "返回更多",
                color = Color.White,
                fontSize = scale.text(56, 10),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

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
    // gridTopDp is y(220) plus a header height of at least 52dp. The height is whatever maxHeight
    // leaves after that top offset and a bottom margin of y(110). For example, 300dp minus 80dp
    // minus 20dp gives 200dp. It is floored at 1dp so the height never goes negative.
    Box(
        modifier =
            Modifier
                .offset(y = gridTopDp)
                .fillMaxWidth()
                .height((maxHeight - gridTopDp - scale.y(110)).coerceAtLeast(1.dp)),
    ) {
        // The card and the grid swap in the same box, so only one of them is ever composed.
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

    // This callback follows the same order as DismissOnBack, closing the card before it ever
    // leaves the screen.
    StarBackButton(scale, StarPlanetArt.backWarm) {
        // Back first closes the contact card, otherwise leaves the screen.
        if (showingContact.value) {
            showingContact.value = false
        } else {
            onEvent(Event.Back)
        }
    }
}
