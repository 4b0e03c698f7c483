/*
 * Builds the home screen: a background, a row of subject tabs, three utility buttons, and a page
 * of audio, video, tasks and mascot cards for the selected subject. HomeScreen draws nothing until
 * home content exists, then draws HomePage and, while the tasks overlay is open, TasksDialog on
 * top of it. A horizontal drag adds up in dragTotal and moves the subject page by a damped amount.
 * On release, a drag past the threshold sends Event.SelectSubject for the neighbouring subject,
 * and the new selectedSubjectSlug makes AnimatedContent slide pages in the direction of the tab
 * order. Each page is built by HomePageSubjectContent, which picks series with selectHomeSeries
 * and places cards with a shrunk scale, and every press leaves the screen through onEvent.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldevia.kidclass.production.AVATAR_CUSTOM
import com.beldevia.kidclass.production.AvatarStore
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.customAvatarSource
import com.tencent.kuikly.compose.animation.AnimatedContent
import com.tencent.kuikly.compose.animation.AnimatedContentScope
import com.tencent.kuikly.compose.animation.SizeTransform
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.spring
import com.tencent.kuikly.compose.animation.slideInHorizontally
import com.tencent.kuikly.compose.animation.slideOutHorizontally
import com.tencent.kuikly.compose.animation.togetherWith
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.gestures.Orientation
import com.tencent.kuikly.compose.foundation.gestures.draggable
import com.tencent.kuikly.compose.foundation.gestures.rememberDraggableState
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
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
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.IntOffset
import com.tencent.kuikly.compose.ui.unit.dp
import kotlin.math.roundToInt

// 首页：左右拖动切换学科，主内容随之横向滑动。

private const val HOME_CONTENT_FACTOR: Float = 0.94f

// 切换学科所需的最小横向拖动距离。
private const val SUBJECT_SWIPE_THRESHOLD: Float = 90f

// 拖动时主内容平移的最大幅度。
private const val DRAG_SHIFT_MAX: Float = 110f

/**
 * Line-height ratio passed only for the large audio and video card titles; every other lineHeight
 * call here omits it.
 */
private const val TITLE_LINE_HEIGHT_RATIO: Float = 1.12f

/**
 * Keeps one subject's series and orders them by sortOrder. sortedBy is stable, so series with
 * equal sortOrder keep their catalog order. The audio and video picks are the first series of each
 * kind in that order, or null when the subject has none, and the cards then ignore presses.
 */
fun selectHomeSeries(
    home: CatalogHome,
    subjectSlug: String,
): HomeSeriesSelection {
    val series = home.series
        .filter { it.subjectSlug == subjectSlug }
        .sortedBy { it.sortOrder }
    return HomeSeriesSelection(
        series,
        series.firstOrNull { it.contentKind == "audio" },
        series.firstOrNull { it.contentKind == "video" },
    )
}

/**
 * Returns null unless the open overlay is the tasks overlay; otherwise pairs that overlay's
 * subject with the tasks loading flag. HomeScreen only checks the result against null.
 */
fun homeTasksOverlayPresentation(state: ExperienceAppState): HomeTasksOverlayPresentation? {
    val overlay = state.overlay as? AppOverlay.Tasks ?: return null
    return HomeTasksOverlayPresentation(overlay.subjectSlug, state.tasks.loading)
}

@Composable
fun HomeScreen(state: ExperienceAppState, onEvent: (Event) -> Unit) {
    // With no loaded home content the screen draws nothing, not even the background.
    val home = state.home.content ?: return
    HomePage(home, state, onEvent)
    // Composed after the page, so the dialog is drawn above it.
    if (homeTasksOverlayPresentation(state) != null) {
        TasksDialog(state, onEvent)
    }
}

/**
 * The two rails are siblings of AnimatedContent, not its children, so they neither slide on
 * subject changes nor follow the drag shift.
 */
@Composable
private fun HomePage(
    home: CatalogHome,
    state: ExperienceAppState,
    onEvent: (Event) -> Unit,
) {
    // The cloud art is cropped to fill the full-bleed area. Inside, subjects keeps
    // StarPlanetTheme.subjectOrder's order but drops slugs the catalog lacks, and swipes step
    // through this list.
    StarPlanetSurface(
        StarPlanetTheme.canvas,
        fullBleedContent = {
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.cloud),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        },
    ) { scale ->
        val subjects = StarPlanetTheme.subjectOrder.filter { slug -> home.subjects.any { it.slug == slug } }
        // 累计的横向拖动距离；显示偏移取其三分之一并限幅。
        var dragTotal by remember { mutableStateOf(0f) }
        // For example, a total of -240 targets a shift of -80, and -600 would give -200, which is
        // clamped to -110. The spring eases the page back once dragTotal returns to 0.
        val dragShift by animateFloatAsState(
            targetValue = (dragTotal / 3f).coerceIn(-DRAG_SHIFT_MAX, DRAG_SHIFT_MAX),
            animationSpec = spring(stiffness = 200f),
            label = "homeDragShift",
        )
        // onDragStopped reads the total and then zeroes it, so the next drag starts fresh and the
        // page springs back. The threshold applies to the raw total, not the one-third shift: a
        // -100 drag switches subject while the page has moved only about -33.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta -> dragTotal += delta },
                    onDragStopped = {
                        val drag = dragTotal
                        dragTotal = 0f
                        val index = subjects.indexOf(state.selectedSubjectSlug)
                        when {
                            // A leftward drag gives a negative total and moves to the next
                            // subject; at the last one nothing happens. If the selected slug is
                            // not in subjects, indexOf returns -1 and a left swipe selects the
                            // first subject. An empty list never switches, because lastIndex is
                            // then -1.
                            drag <= -SUBJECT_SWIPE_THRESHOLD && index < subjects.lastIndex ->
                                onEvent(Event.SelectSubject(subjects[index + 1]))
                            // A rightward drag goes to the previous subject; index > 0 blocks it
                            // at the first subject and when the selection is not in the list.
                            drag >= SUBJECT_SWIPE_THRESHOLD && index > 0 ->
                                onEvent(Event.SelectSubject(subjects[index - 1]))
                            else -> Unit
                        }
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // 主内容随拖动整体平移，切换学科时横向滑入滑出。
            AnimatedContent(
                targetState = state.selectedSubjectSlug,
                modifier = Modifier.fillMaxSize().offset { IntOffset(dragShift.roundToInt(), 0) },
                transitionSpec = {
                    val forward = subjects.indexOf(targetState) >= subjects.indexOf(initialState)
                    (slideInHorizontally(spring(stiffness = 400f)) {
                        // forward is true when the target's index is not below the initial one.
                        // The entering page then starts 1.3 widths to the right, using integer
                        // math (width 1000 gives 1300); otherwise it starts 1.3 widths to the
                        // left.
                        if (forward) it * 13 / 10 else -it * 13 / 10
                    } togetherWith slideOutHorizontally(spring(stiffness = 400f)) {
                        // The leaving page moves 1.3 widths the opposite way. SizeTransform(clip =
                        // false) lets both pages draw outside the container while they slide.
                        if (forward) -it * 13 / 10 else it * 13 / 10
                    }) using SizeTransform(clip = false)
                },
            ) { subjectSlug -> HomePageSubjectContent(home, scale, onEvent)(this, subjectSlug) }

            // Receives every catalog subject slug; HomeSubjectRail filters them through
            // subjectOrder, so the tabs match the list swipes use.
            HomeSubjectRail(this, scale, state.selectedSubjectSlug, home.subjects.map { it.slug }, onEvent)
            // -2 表示使用自定义头像。
            val avatarIndex = AvatarStore.avatarIndex()
            // A custom avatar uses customAvatarSource and falls back to navProfile when that
            // returns null. An index inside the built-in list picks that avatar, and any other
            // value falls back to navProfile.
            HomeUtilityRail(
                this,
                scale,
                when {
                    avatarIndex == AVATAR_CUSTOM -> customAvatarSource() ?: StarPlanetArt.navProfile
                    // Both bounds are checked, so a stored index outside the list falls back
                    // instead of indexing out of range.
                    avatarIndex >= 0 && avatarIndex < StarPlanetArt.avatars.size ->
                        StarPlanetArt.avatars[avatarIndex]
                    else -> StarPlanetArt.navProfile
                },
                onEvent,
            )
        }
    }
}

/**
 * Tabs follow StarPlanetTheme.subjectOrder, not catalog order, and a slug missing from
 * subjectOrder gets no tab. The row is pinned top-start and pulled toward the start by a quarter
 * of startSurplus.
 */
@Composable
private fun HomeSubjectRail(scope: BoxScope, scale: ProtoScale, selected: String, subjects: List<String>, onEvent: (Event) -> Unit) {
    Row(
        modifier = with(scope) { Modifier.align(Alignment.TopStart) }.offset(x = scale.x(150) - scale.startSurplus / 4, y = scale.y(110)),
        horizontalArrangement = Arrangement.spacedBy(scale.x(80)),
        verticalAlignment = Alignment.Top,
    ) {
        StarPlanetTheme.subjectOrder.filter { it in subjects }.forEach { slug ->
            val palette = StarPlanetTheme.forSubject(slug)
            HomeSubjectTab(scale, palette, slug == selected) { onEvent(Event.SelectSubject(slug)) }
        }
    }
}

@Composable
private fun HomeSubjectTab(scale: ProtoScale, palette: SubjectPalette, active: Boolean, onClick: () -> Unit) {
    // The active icon is drawn at 190×195 and an idle one at 165×170, both centred in a fixed
    // 190×195 box. The tab keeps its size, so neighbouring tabs don't move when the selection
    // changes.
    val icon = if (active) StarPlanetArt.iconActive(palette.slug) else StarPlanetArt.iconIdle(palette.slug)
    // The height never drops below 44.dp, whatever the scale gives, which keeps a minimum press
    // area. The container is transparent, so only the icon and label show.
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.width(scale.x(190)).height(scale.y(300).coerceAtLeast(44.dp)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = palette.homeAudio),
        contentPadding = PaddingValues(0.dp),
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.width(scale.x(190)).height(scale.y(195)), contentAlignment = Alignment.Center) {
                Image(
                    painter = rememberAsyncImagePainter(icon),
                    contentDescription = null,
                    modifier = Modifier.width(scale.x(if (active) 190 else 165)).height(scale.y(if (active) 195 else 170)),
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.height(scale.y(18)))
            // The label uses palette.homeAudio, the same colour given to the button content.
            Text(
                text = palette.label,
                color = palette.homeAudio,
                fontSize = scale.text(52, 10),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The row is pinned top-end, pushed outward by a quarter of endSurplus and pulled back by the
 * scaled 170. Its entries open, in order, the support, redeem and personal profile routes.
 */
@Composable
private fun HomeUtilityRail(scope: BoxScope, scale: ProtoScale, avatar: String, onEvent: (Event) -> Unit) {
    Row(
        modifier = with(scope) { Modifier.align(Alignment.TopEnd) }.offset(x = scale.endSurplus / 4 - scale.x(170), y = scale.y(178)),
        horizontalArrangement = Arrangement.spacedBy(scale.x(60)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HomeUtilityEntry(scale, StarPlanetArt.navMore, "更多") { onEvent(Event.OpenRoute(AppRoute.Support)) }
        HomeUtilityEntry(scale, StarPlanetArt.navRedeem, "兑换") { onEvent(Event.OpenRoute(AppRoute.Redeem)) }
        HomeUtilityEntry(scale, avatar, "个人中心", "›", avatar.startsWith("avatar://")) {
            onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Personal)))
        }
    }
}

/**
 * The icon overlaps the start of a pill. The Row is indented by half the icon and then gets the
 * pill background. Its inner start padding is another half icon plus the scaled 30, so the label
 * begins past the icon's right edge.
 */
@Composable
private fun HomeUtilityEntry(
    scale: ProtoScale,
    icon: String,
    label: String,
    trailing: String? = null,
    circular: Boolean = false,
    onClick: () -> Unit,
) {
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.height(scale.y(142).coerceAtLeast(44.dp)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = StarPlanetTheme.inkSoft),
        contentPadding = PaddingValues(0.dp),
    ) {
        // The icon never drops below 34.dp, and both pill paddings above derive from it.
        val iconSize = scale.square(130).coerceAtLeast(34.dp)
        Box(contentAlignment = Alignment.CenterStart) {
            Row(
                modifier = Modifier
                    .padding(start = iconSize / 2)
                    .background(StarPlanetTheme.surface, scale.pill())
                    .padding(
                        start = iconSize / 2 + scale.x(30),
                        top = scale.y(14).coerceAtLeast(5.dp),
                        end = scale.x(60),
                        bottom = scale.y(14).coerceAtLeast(5.dp),
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, color = StarPlanetTheme.inkSoft, fontSize = scale.text(58, 10), fontWeight = FontWeight.Bold)
                // trailing defaults to null, so only callers that pass it get the spacer and
                // second text.
                if (trailing != null) {
                    Spacer(Modifier.width(scale.x(28)))
                    Text(trailing, color = StarPlanetTheme.inkSoft, fontSize = scale.text(58, 10), fontWeight = FontWeight.Bold)
                }
            }
            // Declared after the Row in a CenterStart box, so the icon is drawn over the pill's
            // left end. A 999.dp corner radius is far beyond half the icon, so the clip is a
            // circle, and Crop fills it.
            Image(
                painter = rememberAsyncImagePainter(icon),
                contentDescription = null,
                modifier = (if (circular) Modifier.size(iconSize).clip(RoundedCornerShape(999.dp)) else Modifier.size(iconSize)),
                contentScale = if (circular) ContentScale.Crop else ContentScale.Fit,
            )
        }
    }
}

/**
 * A press opens the subject's audio route only when an audio series exists. imageOffsetDp, the
 * start-side offset from HomePageSubjectContent, is added to x. Children are drawn in declaration
 * order: card art, radio, notes, section label, then the title block.
 */
@Composable
private fun HomeAudioCard(
    scope: BoxScope,
    scale: ProtoScale,
    palette: SubjectPalette,
    selection: HomeSeriesSelection,
    subjectSlug: String,
    imageOffsetDp: Dp,
    onEvent: (Event) -> Unit,
) {
    StarPressButton(
        onClick = { selection.audio?.let { onEvent(Event.OpenRoute(AppRoute.Audio(subjectSlug))) } },
        modifier = with(scope) { Modifier.align(Alignment.TopStart) }.offset(x = scale.x(141) + imageOffsetDp, y = scale.y(422))
            .width(scale.x(1881)).height(scale.y(1703)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.homeAudioCard(subjectSlug)),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.radio),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).offset(x = -scale.x(20), y = scale.y(18)).width(scale.x(1060)).height(scale.y(942)),
                contentScale = ContentScale.Fit,
            )
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.notes),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopStart).offset(x = scale.x(1377), y = scale.y(20)).width(scale.x(425)).height(scale.y(712)),
                contentScale = ContentScale.Fit,
            )
            Column(Modifier.align(Alignment.TopStart).offset(x = scale.x(307), y = scale.y(320))) {
                HomeSectionLabel(scale, "音频专题")
            }
            Column(
                modifier = Modifier.align(Alignment.TopStart).offset(x = scale.x(307), y = scale.y(700)).width(scale.x(820)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // balancedDisplayTitle gets the raw values of the column width and font size. Keep
                // its 820 and 170/18 arguments equal to the Column width and fontSize, or the
                // title is balanced for the wrong box.
                Text(
                    text = balancedDisplayTitle(selection.audioStatus.label, scale.x(820).value, scale.text(170, 18).value),
                    color = Color.White,
                    fontSize = scale.text(170, 18),
                    fontWeight = FontWeight.Bold,
                    lineHeight = scale.lineHeight(170, 18, TITLE_LINE_HEIGHT_RATIO),
                )
                Spacer(Modifier.height(scale.y(60)))
                // Falls back to a fixed placeholder line when the subject has no audio series.
                Text(
                    text = selection.audio?.subtitle ?: "星星叔叔正在认真准备",
                    color = Color.White,
                    fontSize = scale.text(60, 10),
                    lineHeight = scale.lineHeight(60, 10),
                )
            }
        }
    }
}

/**
 * Follows the audio card's pattern: a press opens the video route only when a video series exists,
 * and x carries the end-side offset. The section label and title share one column.
 */
@Composable
private fun HomeVideoCard(
    scope: BoxScope,
    scale: ProtoScale,
    palette: SubjectPalette,
    selection: HomeSeriesSelection,
    subjectSlug: String,
    imageOffsetDp: Dp,
    onEvent: (Event) -> Unit,
) {
    StarPressButton(
        onClick = { selection.video?.let { onEvent(Event.OpenRoute(AppRoute.Video(subjectSlug))) } },
        modifier = with(scope) { Modifier.align(Alignment.TopStart) }.offset(x = scale.x(2120) + imageOffsetDp, y = scale.y(440))
            .width(scale.x(1234)).height(scale.y(810)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.homeVideoCard(subjectSlug)),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            Column(
                modifier = Modifier.align(Alignment.TopStart).offset(x = scale.x(184), y = scale.y(205)).width(scale.x(430)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HomeSectionLabel(scale, "视频专题")
                Spacer(Modifier.height(scale.y(60)))
                // As in the audio card, the 430 and 126/14 passed here must match the column width
                // and fontSize.
                Text(
                    text = balancedDisplayTitle(selection.videoStatus.label, scale.x(430).value, scale.text(126, 14).value),
                    color = Color.White,
                    fontSize = scale.text(126, 14),
                    fontWeight = FontWeight.Bold,
                    lineHeight = scale.lineHeight(126, 14, TITLE_LINE_HEIGHT_RATIO),
                )
            }
        }
    }
}

/**
 * The subject's tablet image is centred at 430×368 inside a frame that fills the box.
 * HomePageSubjectContent composes this after the video card, so where the two overlap it is drawn
 * above the card.
 */
@Composable
private fun HomeVideoArtwork(scope: BoxScope, scale: ProtoScale, subjectSlug: String, imageOffsetDp: Dp) {
    Box(
        modifier = with(scope) { Modifier.align(Alignment.TopStart) }.offset(x = scale.x(2854) + imageOffsetDp, y = scale.y(486))
            .width(scale.x(794)).height(scale.y(679)),
        contentAlignment = Alignment.Center,
    ) {
        Image(rememberAsyncImagePainter(StarPlanetArt.tabletFrame), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        Image(rememberAsyncImagePainter(StarPlanetArt.tablet(subjectSlug)), null, Modifier.width(scale.x(430)).height(scale.y(368)), contentScale = ContentScale.Fit)
    }
}

/**
 * Starts at design x 3290, inside the tasks card's 2893 to 3461 span. It is composed after the
 * card, so the note is drawn over the card's right part.
 */
@Composable
private fun HomeTasksArtwork(scope: BoxScope, scale: ProtoScale, offsetDp: Dp) {
    Image(rememberAsyncImagePainter(StarPlanetArt.taskNote), null, modifier = with(scope) { Modifier.align(Alignment.TopStart) }.offset(x = scale.x(3290) + offsetDp, y = scale.y(1395)).width(scale.x(358)).height(scale.y(397)), contentScale = ContentScale.Fit)
}

/**
 * A press always emits OpenTasks; unlike the audio and video cards it needs no series. The title
 * is two separate Text lines, so the break never depends on width.
 */
@Composable
private fun HomeTasksCard(scope: BoxScope, scale: ProtoScale, offsetDp: Dp, onEvent: (Event) -> Unit) {
    StarPressButton(
        onClick = { onEvent(Event.OpenTasks) },
        modifier = with(scope) { Modifier.align(Alignment.TopStart) }.offset(x = scale.x(2893) + offsetDp, y = scale.y(1390))
            .width(scale.x(568)).height(scale.y(581)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Image(rememberAsyncImagePainter(StarPlanetArt.homeTasksCard), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            Column(Modifier.align(Alignment.TopStart).offset(x = scale.x(56), y = scale.y(115)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("任务", color = Color.White, fontSize = scale.text(126, 14), fontWeight = FontWeight.Bold, lineHeight = scale.lineHeight(126, 14))
                Text("中心", color = Color.White, fontSize = scale.text(126, 14), fontWeight = FontWeight.Bold, lineHeight = scale.lineHeight(126, 14))
            }
        }
    }
}

/**
 * A press opens the subject's questions route. The mascot takes no offset parameter, so it stays
 * where cardScale and the page box place it. It is composed last on the page, so it is drawn above
 * every other card.
 */
@Composable
private fun HomeMascot(scope: BoxScope, scale: ProtoScale, subjectSlug: String, onEvent: (Event) -> Unit) {
    StarPressButton(
        onClick = { onEvent(Event.OpenRoute(AppRoute.Questions(subjectSlug))) },
        modifier = with(scope) { Modifier.align(Alignment.TopStart) }.offset(x = scale.x(1960), y = scale.y(1277))
            .width(scale.x(839)).height(scale.y(883)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
        contentPadding = PaddingValues(0.dp),
    ) {
        Image(
            painter = rememberAsyncImagePainter(StarPlanetArt.mascot(subjectSlug)),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * The underline bar's thickness never drops below 1.dp, so it stays visible at small scales.
 */
@Composable
private fun HomeSectionLabel(scale: ProtoScale, label: String) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label,
            color = Color.White,
            fontSize = scale.text(71, 11),
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(scale.y(14)))
        Box(Modifier.width(scale.x(330)).height(scale.square(9).coerceAtLeast(1.dp)).background(Color.White))
    }
}

/**
 * Holds the catalog, scale and onEvent so that AnimatedContent's content lambda can build a page
 * for whatever slug it passes. During a transition the leaving and entering pages are both
 * composed, each with its own slug.
 */
private class HomePageSubjectContent(
    private val catalog: CatalogHome,
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, subjectSlug: String) {
        // Derived from the catalog given at construction, on every composition of this page.
        val pageSeries = selectHomeSeries(catalog, subjectSlug)
        val subjectTheme = StarPlanetTheme.forSubject(subjectSlug)

        // Every item on the page is placed with this shrunk scale, while the two offsets below are
        // measured with the full scale.
        val cardScale = scale.shrunk(HOME_CONTENT_FACTOR)
        // 卡片缩小后，起止两侧各自的水平偏移。
        val hiddenStartX = -(scale.x(113) + scale.startSurplus / 4)
        // The gap the shrink leaves at design x 3648, minus the box's start offset, plus a quarter
        // of endSurplus. For example, 800, 752, 25 and 40 give 800 - 752 - 25 + 10 = 33.
        val hiddenEndX = (scale.x(3648) - cardScale.x(3648) - scale.x(113)) + scale.endSurplus / 4

        // This box shifts every child by the scaled (113, 77). hiddenStartX cancels the x part and
        // pulls further by a quarter of startSurplus: with 25 and 40, the audio card lands 10
        // before its cardScale position.
        Box(
            modifier = Modifier.fillMaxSize().offset(scale.x(113), scale.y(77)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the audio card takes the start-side offset; the video and tasks cards and both
            // artworks take hiddenEndX, and the mascot takes none.
            HomeAudioCard(
                this,
                cardScale,
                subjectTheme,
                pageSeries,
                subjectSlug,
                hiddenStartX,
                onEvent,
            )
            HomeVideoCard(
                this,
                cardScale,
                subjectTheme,
                pageSeries,
                subjectSlug,
                hiddenEndX,
                onEvent,
            )
            HomeTasksCard(
                this,
                cardScale,
                hiddenEndX,
                onEvent,
            )
            // Artwork is composed after the cards, so it is drawn above the cards it overlaps.
            HomeVideoArtwork(
                this,
                cardScale,
                subjectSlug,
                hiddenEndX,
            )
            HomeTasksArtwork(
                this,
                cardScale,
                hiddenEndX,
            )
            HomeMascot(
                this,
                cardScale,
                subjectSlug,
                onEvent,
            )
        }
    }
}
