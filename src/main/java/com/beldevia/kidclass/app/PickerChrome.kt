package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.ColumnScope
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Brush
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.zIndex

private const val PICKER_CORNER_PX = 72

private const val PICKER_RIM_PX = 9

private const val PICKER_TITLE_PX = 72

private const val OPTION_PILL_PX = 144

/** Registers an overlay with [SystemBack] while composed, so a back request
 *  calls the latest [onDismiss]; the overlay is popped again on dispose.
 */
@Composable
fun DismissOnBack(onDismiss: () -> Unit) {
    // The effect below is keyed on Unit and never restarts, so without this holder the overlay
    // lambda would keep calling the first onDismiss it captured.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Keying on onDismiss instead would pop and re-push the overlay on every recomposition that
    // passes a new lambda.
    DisposableEffect(Unit) {
        val token = SystemBack.pushOverlay { currentOnDismiss() }
        onDispose { SystemBack.popOverlay(token) }
    }
}

/**
 * The shared centred modal card: a rimmed blob card with the picker title at
 * the top, a close ✕ in the top-right corner, and the picker body supplied
 * via [content] below the title.
 */
@Composable
fun BoxScope.PickerCard(
    scale: ProtoScale,
    title: String,
    cardWidth: Int,
    cardHeight: Int,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Back requests close this card while it is composed.
    DismissOnBack(onDismiss)
    // Background before padding makes the padding band show the rim colour. The 2.dp floor keeps
    // the rim visible when the scale shrinks its 9 units to almost nothing.
    Box(
        Modifier
            // Drawn above its siblings in the parent box.
            .zIndex(21f)
            .align(Alignment.Center)
            .width(scale.x(cardWidth))
            .height(scale.y(cardHeight))
            .background(StarPlanetTheme.fieldRim, scale.blob(PICKER_CORNER_PX, PICKER_CORNER_PX, PICKER_CORNER_PX, PICKER_CORNER_PX))
            .padding(scale.square(PICKER_RIM_PX).coerceAtLeast(2.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Inner corners are 63 because the outer 72 minus the 9-unit rim is 63, so both curves
        // stay concentric.
        Box(
            Modifier
                .fillMaxSize()
                .background(StarPlanetTheme.page, scale.blob(63, 63, 63, 63)),
        ) {
            // Only the title and body are inset by this padding. The close cross sits outside the
            // Column, so it can overlap the title row near the corner.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = pickerSidePadding(scale),
                        vertical = pickerTopPadding(scale),
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Full-width title row with the title centred in it.
                Box(modifier = Modifier.fillMaxWidth().height(pickerTitleHeight(scale)), contentAlignment = Alignment.Center) {
                    Text(
                        title,
                        color = StarPlanetTheme.ink,
                        fontSize = scale.text(PICKER_TITLE_PX, 14),
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(pickerGap(scale)))
                content()
            }
            // Declared after the Column so it draws above the title row and receives taps where
            // they overlap.
            CloseCross(
                scale,
                onDismiss,
                Modifier.align(Alignment.TopEnd).padding(top = scale.y(12), end = scale.x(18)),
            )
        }
    }
}

/**
 * The 24.dp floor stops the title row collapsing below its text on small scales.
 */
internal fun pickerTitleHeight(scale: ProtoScale): Dp = scale.y(110).coerceAtLeast(24.dp)

internal fun pickerTopPadding(scale: ProtoScale): Dp = scale.y(44)

internal fun pickerSidePadding(scale: ProtoScale): Dp = scale.x(70)

internal fun pickerGap(scale: ProtoScale): Dp = scale.y(30)

@Composable
internal fun CloseCross(scale: ProtoScale, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The 44.dp floor keeps a usable tap target even when 90 units scale down smaller.
    StarPressButton(
        onClick = onClick,
        modifier = modifier.size(scale.square(90).coerceAtLeast(44.dp)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(Color.Transparent, StarPlanetTheme.muted),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            "×",
            color = StarPlanetTheme.muted,
            fontSize = scale.text(70, 18),
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Toggle pill for picker option rows: the chosen option shows a page fill with
 * the field rim and a rim-coloured label; idle options use the muted fill and
 * a soft ink label. Bold label.
 */
@Composable
internal fun OptionPill(
    scale: ProtoScale,
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The button itself is transparent; OutlinedPill inside draws the visible shape, and the 44.dp
    // floor keeps the tap height usable.
    StarPressButton(
        onClick = onClick,
        modifier = modifier.height(scale.y(OPTION_PILL_PX).coerceAtLeast(44.dp)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(Color.Transparent, StarPlanetTheme.ink),
        contentPadding = PaddingValues(0.dp),
    ) {
        // When idle the rim matches the fill, so the outline vanishes while the pill keeps the
        // same size as a selected one.
        OutlinedPill(
            scale = scale,
            color = if (selected) StarPlanetTheme.page else StarPlanetTheme.muteFill,
            rimColor = if (selected) StarPlanetTheme.fieldRim else StarPlanetTheme.muteFill,
        ) {
            Text(
                label,
                modifier = Modifier.align(Alignment.Center),
                fontSize = scale.text(70, 11),
                fontWeight = FontWeight.Bold,
                color = if (selected) StarPlanetTheme.fieldRim else StarPlanetTheme.inkSoft,
            )
        }
    }
}

/**
 * Full-width choice row for list pickers. The selected row fills with the
 * field rim and turns its label white.
 */
@Composable
internal fun ChoiceRow(
    scale: ProtoScale,
    label: String,
    selected: Boolean,
    centred: Boolean = true,
    onClick: () -> Unit,
) {
    // The container is transparent unless selected, so idle rows show the surface behind them.
    StarPressButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(choiceRowHeight(scale)),
        shape = scale.pill(),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) StarPlanetTheme.fieldRim else Color.Transparent,
            contentColor = if (selected) Color.White else StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(horizontal = scale.x(44)),
            contentAlignment = if (centred) Alignment.Center else Alignment.CenterStart,
        ) {
            // The colour is set here as well as in contentColor, so the label follows selection
            // even if the button's content colour is not applied to it.
            Text(
                label,
                fontSize = scale.text(62, 11),
                fontWeight = FontWeight.Bold,
                color = if (selected) Color.White else StarPlanetTheme.ink,
            )
        }
    }
}

/**
 * The 44.dp floor keeps each row tappable when 120 units scale down further.
 */
internal fun choiceRowHeight(scale: ProtoScale): Dp = scale.y(120).coerceAtLeast(44.dp)

/**
 * The frame for scroll wheels: a panel-filled blob that clips its content,
 * with top and bottom gradient fades from the panel fill to transparent laid
 * over the rows.
 */
@Composable
internal fun WheelFrame(
    scale: ProtoScale,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same shape is used for the background and the clip, so rows are cut to the panel's
    // rounded outline.
    val corner = scale.blob(50, 50, 50, 50)
    val panelFill = StarPlanetTheme.panelFill
    val fadeHeight = scale.y(100)
    // Clipping before padding keeps the fades and content inside the rounded panel while insetting
    // the rows.
    Box(
        modifier = modifier
            .background(panelFill, corner)
            .clip(corner)
            .padding(
                horizontal = scale.x(24),
                vertical = scale.y(16),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content goes first so the two fade bands that follow draw over the rows.
        content()
        // Fade bands over the top and bottom edges of the content.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(fadeHeight)
                .background(
                    Brush.verticalGradient(
                        listOf(panelFill, panelFill.copy(alpha = 0f)),
                    ),
                ),
        )
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(fadeHeight)
                .background(
                    Brush.verticalGradient(
                        listOf(panelFill.copy(alpha = 0f), panelFill),
                    ),
                ),
        )
    }
}
