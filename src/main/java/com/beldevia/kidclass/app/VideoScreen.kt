/*
 * Renders the video screen for the selected subject. The home series list is filtered to that
 * subject's "video" series and sorted by sortOrder, then shown as a tab rail on the left. The
 * loaded series detail's sections are shown as a horizontal row of TV-shaped cards, framed by
 * perforated film strips at the top and bottom. The detail is used only when its summary slug
 * matches selectedSeriesSlug, so a detail left over from another series shows the empty message
 * instead of wrong cards. Tabs emit SelectSeries, cards emit OpenSeries with the section slug, and
 * the back button emits Back.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.beldevia.kidclass.production.SeriesSummary
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.LazyRow
import com.tencent.kuikly.compose.foundation.lazy.itemsIndexed
import com.tencent.kuikly.compose.foundation.lazy.items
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
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * Number of square holes in each film strip. The Row spaces them with SpaceBetween, so changing
 * this count changes the gaps between holes, not the strip's width.
 */
private const val PERFORATION_COUNT = 12

// Width-to-height ratio of the TV card artwork.
private const val TV_CARD_ASPECT = 0.66F

// Leading "第…章" chapter prefix plus any separators after it.
private val EPISODE_CHAPTER_PREFIX = Regex(
    pattern = "^第[零〇一二三四五六七八九十百0-9]+章[\\s·:：、]*",
)

/**
 * Removes only the first leading chapter prefix, then trims. For example, "第三章：认识数字" becomes
 * "认识数字". A title that is nothing but the prefix, such as "第十章", trims to empty, so the original
 * title is returned. A blank title also falls back to itself.
 */
internal fun episodeDisplayTitle(title: String): String {
    val display = EPISODE_CHAPTER_PREFIX.replaceFirst(title, "").trim()
    return display.ifEmpty { title }
}

@Composable
internal fun VideoScreen(state: ExperienceAppState, onEvent: (Event) -> Unit) {
    // The palette is looked up from the selected subject slug, so the strip, tab and card colours
    // all change together when the subject changes.
    val palette = StarPlanetTheme.forSubject(state.selectedSubjectSlug)
    val home = state.home.content
    // A null home yields an empty list, so the rail simply renders no tabs while home data is
    // missing.
    val series = home?.series?.filter {
        it.subjectSlug == state.selectedSubjectSlug &&
            it.contentKind == "video"
    }?.sortedBy { it.sortOrder } ?: emptyList()
    // This guards against a detail that is still loaded for a previously selected series.
    val detail = state.seriesDetail.content?.takeIf {
        it.summary.slug == state.selectedSeriesSlug
    }
    // Sections are empty when there is no matching detail, and that drives the message branch
    // below.
    val sections = detail?.sections?.sortedBy { it.sortOrder } ?: emptyList()
    StarPlanetSurface(
        backgroundColor = palette.videoLight,
        edgeStartColor = palette.videoLight,
        edgeEndColor = palette.videoLight,
        backgroundArt = StarPlanetArt.videoBackground(state.selectedSubjectSlug),
    ) { metrics ->
        VideoFilmStrip(metrics, palette, top = true)
        // Both strips are drawn before the rail and cards. Later Box children draw on top, so tabs
        // and cards overlap the strips.
        VideoFilmStrip(metrics, palette, top = false)
        VideoSeriesRail(
            metrics = metrics,
            palette = palette,
            series = series,
            subjectSlug = state.selectedSubjectSlug,
            activeSeriesSlug = state.selectedSeriesSlug,
            onEvent = onEvent,
        )
        // With no sections, the loading text is shown while either the home or the detail request
        // is loading. Otherwise the not-yet-produced placeholder text is shown.
        if (sections.isEmpty()) {
            Text(
                text = if (state.home.loading || state.seriesDetail.loading) {
                    "正在读取课程"
                } else {
                    "内容制作中"
                },
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = metrics.text(90, 12),
                fontWeight = FontWeight.Bold,
            )
        } else {
            // The row starts at x(647) and its width runs to the design width plus endOverhang, so
            // cards scroll past the right edge. The end padding of one gap plus endInset lets the
            // last card scroll fully into view.
            LazyRow(
                modifier = Modifier.align(Alignment.TopStart)
                    .padding(start = metrics.x(647))
                    .offset(y = metrics.y(449))
                    .width(metrics.designWidthDp.dp - metrics.x(647) + metrics.endOverhang),
                contentPadding = PaddingValues(end = metrics.x(150) + metrics.endInset),
                horizontalArrangement = Arrangement.spacedBy(metrics.x(150)),
            ) {
                // Section slugs act as lazy item keys, so they must be unique within a series. For
                // each card, completed counts the episodes for which PlaybackHistory.isDone
                // returns true.
                itemsIndexed(sections, key = { _, section -> section.slug }) { index, section ->
                    val completed = section.episodes.count {
                        PlaybackHistory.isDone(it.slug)
                    }
                    // The return@VideoCourseCard leaves the click lambda without sending an event
                    // when no series slug is selected. Every card receives the same series cover;
                    // the index only picks the fallback art.
                    VideoCourseCard(
                        metrics = metrics,
                        palette = palette,
                        subjectSlug = state.selectedSubjectSlug,
                        title = section.title,
                        chapterCount = section.episodes.size,
                        completedCount = completed,
                        index = index,
                        onClick = {
                            onEvent(
                                Event.OpenSeries(
                                    state.selectedSeriesSlug ?: return@VideoCourseCard,
                                    section.slug,
                                ),
                            )
                        },
                        coverAsset = detail?.summary?.cover,
                    )
                }
            }
        }
        // The back button is drawn last, so it stays above the strips, rail and cards.
        StarBackButton(metrics, StarPlanetArt.back(state.selectedSubjectSlug)) { onEvent(Event.Back) }
    }
}

/**
 * A full-bleed band of height y(210). It is shifted left by startOverhang and sized to bleedWidth
 * so it reaches both screen edges, with the hole row centred inside it.
 */
@Composable
private fun BoxScope.VideoFilmStrip(
    metrics: ProtoScale,
    palette: SubjectPalette,
    top: Boolean,
) {
    Box(
        modifier = Modifier.align(if (top) Alignment.TopStart else Alignment.BottomStart)
            .offset(x = -metrics.startOverhang)
            .width(metrics.bleedWidth)
            .height(metrics.y(210))
            .background(palette.videoBase),
    ) {
        Row(
            modifier = Modifier.align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = metrics.x(120)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Each hole is a rounded square filled with the canvas colour, so it reads as a
            // cut-out in the videoBase band.
            repeat(PERFORATION_COUNT) {
                Box(
                    Modifier.size(metrics.square(56))
                        .background(
                            color = StarPlanetTheme.canvas,
                            shape = metrics.blob(12, 12, 12, 12),
                        ),
                )
            }
        }
    }
}

/**
 * Tabs hang off the left edge. startOverhang is added to each tab's width and startInset to its
 * start padding, so the visible text stays inside the screen. The active tab is widened from 503
 * to 582 and heightened from 259 to 288. Its height never drops below 44dp.
 */
@Composable
private fun BoxScope.VideoSeriesRail(
    metrics: ProtoScale,
    palette: SubjectPalette,
    series: List<SeriesSummary>,
    subjectSlug: String,
    activeSeriesSlug: String?,
    onEvent: (Event) -> Unit,
) {
    // The title is always wrapped against the inactive width of 503, so a tab's line breaks don't
    // change when it becomes active. The width passed to balancedDisplayTitle subtracts x(100),
    // matching the 50 + 50 side padding.
    val tabWidth = metrics.x(503)
    val tabFontSize = metrics.text(66, 10)
    LazyColumn(
        modifier = Modifier.align(Alignment.TopStart)
            .offset(x = -metrics.startOverhang, y = metrics.y(512))
            .height(metrics.y(1281)),
        verticalArrangement = Arrangement.spacedBy(metrics.y(72)),
    ) {
        // Series slugs are the lazy keys. Tapping the already active tab still emits SelectSeries.
        items(series, key = { it.slug }) { item ->
            val active = item.slug == activeSeriesSlug
            StarPressButton(
                onClick = { onEvent(Event.SelectSeries(item.slug)) },
                modifier = Modifier.width(
                    metrics.x(if (active) 582 else 503) + metrics.startOverhang,
                ).height(metrics.y(if (active) 288 else 259).coerceAtLeast(44.dp)),
                contentPadding = PaddingValues(
                    start = metrics.x(50) + metrics.startInset,
                    top = 0.dp,
                    end = metrics.x(50),
                    bottom = 0.dp,
                ),
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = metrics.square(130),
                    bottomEnd = metrics.square(130),
                    bottomStart = 0.dp,
                ),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (active) palette.videoDeep else palette.videoBase,
                    contentColor = Color.White,
                ),
            ) {
                Text(
                    text = balancedDisplayTitle(
                        item.title,
                        tabWidth.value - metrics.x(100).value,
                        tabFontSize.value,
                        true,
                    ),
                    color = Color.White,
                    fontSize = tabFontSize,
                    fontWeight = FontWeight.Bold,
                    lineHeight = metrics.lineHeight(66, 10),
                )
            }
        }
    }
}

/**
 * Stacks three layers inside a transparent, rectangular press button: the subject's TV frame art,
 * a cropped cover placed in the frame's screen area, and a bottom column with the title, episode
 * count and study-button art.
 */
@Composable
private fun VideoCourseCard(
    metrics: ProtoScale,
    palette: SubjectPalette,
    subjectSlug: String,
    title: String,
    chapterCount: Int,
    completedCount: Int,
    index: Int,
    onClick: () -> Unit,
    coverAsset: String?,
) {
    val cardHeight = metrics.y(1335)
    // Width follows from height. For example, if cardHeight is 200dp, cardWidth is 200 × 0.66 =
    // 132dp.
    val cardWidth = cardHeight * TV_CARD_ASPECT
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.width(cardWidth).height(cardHeight),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = rememberAsyncImagePainter(
                    StarPlanetArt.tvCard(subjectSlug),
                ),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // The cover's position and size are fractions of the card. For a 132 × 200dp card that
            // gives x ≈ 14dp, y = 27.5dp, width ≈ 104.5dp and height 72.5dp. The fallback art
            // cycles through three covers by index, so index 4 uses cover(1).
            Image(
                painter = rememberAsyncImagePainter(
                    CoverImages.source(
                        coverAsset,
                        StarPlanetArt.cover(index % 3),
                    ),
                ),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopStart)
                    .offset(
                        x = cardWidth * 0.1061f,
                        y = cardHeight * 0.1375f,
                    )
                    .width(cardWidth * 0.7916f)
                    .height(cardHeight * 0.3625f)
                    .clip(metrics.blob(60, 60, 60, 60)),
                contentScale = ContentScale.Crop,
            )
            Column(
                modifier = Modifier.align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(bottom = cardHeight * 0.05f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = episodeDisplayTitle(title),
                    color = StarPlanetTheme.ink,
                    fontSize = metrics.text(71, 11),
                    fontWeight = FontWeight.Bold,
                    lineHeight = metrics.lineHeight(71, 11),
                )
                Spacer(modifier = Modifier.height(cardHeight * 0.02f))
                // The completed part is shown only when at least one episode is done, e.g. "共 5 节
                // · 已看完 2 节". With none done, the text is "共 5 节".
                Text(
                    text = if (completedCount > 0) {
                        "共 $chapterCount 节 · 已看完 $completedCount 节"
                    } else {
                        "共 $chapterCount 节"
                    },
                    color = StarPlanetTheme.muted,
                    fontSize = metrics.text(52, 9),
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(cardHeight * 0.03f))
                // This is only an image. Taps anywhere on the card, including here, go to the
                // enclosing button's onClick.
                Image(
                    painter = rememberAsyncImagePainter(
                        StarPlanetArt.buttonStudy(subjectSlug),
                    ),
                    contentDescription = null,
                    modifier = Modifier.width(cardWidth * 0.46f).height(cardHeight * 0.106f),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
