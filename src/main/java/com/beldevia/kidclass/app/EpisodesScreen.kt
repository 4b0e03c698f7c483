/*
 * Shows the episodes of the selected series as a scrolling grid of cards, three per row.
 * EpisodesScreen flattens the series detail from ExperienceAppState into one ordered list, or
 * shows a status message instead. For the grid, EpisodeGrid splits that list into rows and passes
 * them to a LazyColumn through EpisodeGridContent. Each row is drawn by EpisodeGridItemContent,
 * which places one EpisodeCard and one FavoriteHeart per episode. Clicks only send Event values
 * through onEvent, while playback history and resume memory are read directly to choose each
 * card's corner badge.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.beldevia.kidclass.production.CourseAvailability
import com.beldevia.kidclass.production.EpisodeDetail
import com.beldevia.kidclass.production.PlaybackResumeMemory
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.foundation.lazy.LazyListScope
import com.tencent.kuikly.compose.foundation.lazy.rememberLazyListState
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
import kotlin.ranges.coerceAtLeast

@Composable
fun EpisodesScreen(state: ExperienceAppState, onEvent: (Event) -> Unit) {
    // The detail is used only when its summary slug matches the selected series, so a detail still
    // held from another series is treated as absent.
    val detail = state.seriesDetail.content?.takeIf { it.summary.slug == state.selectedSeriesSlug }
    // Only the Episodes route can narrow the list to one section; any other route, or a null
    // section slug, keeps every section.
    val focusSectionSlug = (state.route as? AppRoute.Episodes)?.sectionSlug
    // Sections are sorted first and then the episodes inside each one, so numbering runs on across
    // sections. For example, section B (sortOrder 1) with e3 and section A (sortOrder 2) with e1
    // and e2 give [e3, e1, e2].
    val episodes = detail
        ?.sections
        ?.filter { section -> focusSectionSlug == null || section.slug == focusSectionSlug }
        ?.sortedBy { it.sortOrder }
        ?.flatMap { section -> section.episodes.sortedBy { it.sortOrder } }
        .orEmpty()
    val palette = StarPlanetTheme.forSubject(state.selectedSubjectSlug)
    StarPlanetSurface(
        backgroundColor = palette.videoPale,
        backgroundArt = StarPlanetArt.episodesBackground(state.selectedSubjectSlug),
    ) { scale ->
        when {
            // Loading is checked first, so a reload shows the loading text even while an older
            // detail exists.
            state.seriesDetail.loading -> EpisodeMessage(scale, "正在读取课程选集")
            // The state's own message is preferred, with a fixed text as the fallback.
            detail == null -> EpisodeMessage(scale, state.message ?: "课程暂时不可用")
            // This also covers a focused section that matched nothing or has no episodes.
            episodes.isEmpty() -> EpisodeMessage(scale, "内容制作中")
            else -> {
                EpisodeGrid(
                    scale = scale,
                    palette = palette,
                    subjectSlug = state.selectedSubjectSlug,
                    seriesSlug = state.selectedSeriesSlug,
                    episodes = episodes,
                    favoriteEpisodeIds = state.favoriteEpisodeIds,
                    onEvent = onEvent,
                )
            }
        }
        // The back button is drawn after the content, so it sits above it. remember(onEvent) keeps
        // the same click lambda across recompositions.
        StarBackButton(scale, StarPlanetArt.back(state.selectedSubjectSlug), remember(onEvent) { { onEvent(Event.Back) } })
    }
}

@Composable
private fun BoxScope.EpisodeMessage(scale: ProtoScale, message: String) {
    Text(
        text = message,
        modifier = Modifier.align(Alignment.Center),
        color = StarPlanetTheme.ink,
        fontSize = scale.text(90, 12),
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun BoxScope.EpisodeGrid(
    scale: ProtoScale,
    palette: SubjectPalette,
    subjectSlug: String,
    seriesSlug: String?,
    episodes: List<EpisodeDetail>,
    favoriteEpisodeIds: Set<String>,
    onEvent: (Event) -> Unit,
) {
    val listState = rememberLazyListState()
    // Scroll to the row of the last watched episode once it is beyond the first visible page.
    LaunchedEffect(seriesSlug, episodes.firstOrNull()?.slug) {
        val activeSeries = seriesSlug ?: return@LaunchedEffect
        val lastEpisode = PlaybackHistory.lastEpisode(activeSeries) ?: return@LaunchedEffect
        // indexOfFirst gives -1 when the episode is no longer listed, and -1 fails the check
        // below. With 3 columns and 2 rows the limit is 6. Index 7 scrolls to row 7 / 3 = 2, while
        // index 5 is already on the first page and does not scroll.
        val index = episodes.indexOfFirst { episode -> episode.slug == lastEpisode }
        if (index >= EPISODE_GRID_COLUMNS * EPISODE_GRID_ROWS) {
            listState.scrollToItem(index / EPISODE_GRID_COLUMNS)
        }
    }
    // The height is fixed at 1768 design units, scaled. The bottom padding repeats the row gap so
    // the last row keeps the same spacing below it.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .align(Alignment.TopStart)
            .offset(scale.x(EPISODE_GRID_X), scale.y(EPISODE_GRID_Y))
            .height(scale.y(1768)),
        contentPadding = PaddingValues(bottom = scale.y(EPISODE_ROW_GAP)),
        verticalArrangement = Arrangement.spacedBy(scale.y(EPISODE_ROW_GAP)),
        content = EpisodeGridContent(episodes.chunked(EPISODE_GRID_COLUMNS), scale, palette, subjectSlug, onEvent, favoriteEpisodeIds),
    )
}

/**
 * One list item per row of episodes; each row draws its cards through EpisodeGridItemContent.
 */
private fun episodesScreenLazyContent(
    list: List<List<EpisodeDetail>>,
    scale: ProtoScale,
    palette: SubjectPalette,
    subjectSlug: String,
    onEvent: (Event) -> Unit,
    favoriteIds: Set<String>,
    scope: LazyListScope,
) {
    // Each row is keyed by its first episode's slug. chunked never produces an empty row, so
    // first() always has an element, but the list needs these first slugs to be distinct across
    // rows.
    scope.items(list.size, key = { index -> list[index].first().slug }) { index ->
        EpisodeGridItemContent(list, scale, palette, subjectSlug, onEvent, favoriteIds)(this, index)
    }
}

/** Two-digit position of a card in the flat episode order: index 0 reads "01". */
internal fun episodeOrdinal(index: Int): String = (index + 1).toString().padStart(2, '0')

/**
 * The card stacks a deep-colored box at the top left and a surface box at the bottom right inside
 * a 996 by 776 area. Since both boxes are 940 wide, the deep color shows along the top and left
 * edges.
 */
@Composable
private fun EpisodeCard(
    scale: ProtoScale,
    palette: SubjectPalette,
    subjectSlug: String,
    episode: EpisodeDetail,
    index: Int,
    onClick: () -> Unit,
) {
    // Every state passes the click on: the reducer plays, sends a locked card to redeem, or shows a message.
    StarPressButton(
        onClick = onClick,
        modifier = Modifier
            .width(scale.x(EPISODE_CARD_W).coerceAtLeast(44.dp))
            .height(scale.y(EPISODE_CARD_H).coerceAtLeast(44.dp)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .width(scale.x(940))
                    .height(scale.y(721))
                    .background(palette.videoDeep, scale.blob(70, 70, 70, 70)),
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .width(scale.x(940))
                    .height(scale.y(700))
                    .background(StarPlanetTheme.surface, scale.blob(70, 70, 70, 70))
                    .padding(scale.x(28)),
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(scale.y(447))
                            .background(palette.videoPale, scale.blob(50, 50, 50, 50)),
                    ) {
                        // The cover is chosen by position in the flat list, not by episode, so
                        // reordering changes which art a card shows.
                        Image(
                            painter = rememberAsyncImagePainter(StarPlanetArt.cover(index)),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().clip(scale.blob(50, 50, 50, 50)),
                            contentScale = ContentScale.Crop,
                        )
                        // The play glyph is centered over the cover and kept at least 24 dp.
                        Image(
                            painter = rememberAsyncImagePainter(StarPlanetArt.playGlyph),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(scale.square(150).coerceAtLeast(24.dp)),
                            contentScale = ContentScale.Fit,
                        )
                        // The badges come last in the cover box, so they draw over both images.
                        EpisodeBadges(scale, palette, subjectSlug, episode)
                    }
                    Spacer(modifier = Modifier.height(scale.y(24)))
                    // The ordinal comes from the flat index passed in, so it counts across rows
                    // and sections.
                    Text(
                        text = "${episodeOrdinal(index)}  ${episodeDisplayTitle(episode.title)}",
                        color = StarPlanetTheme.ink,
                        fontSize = scale.text(61, 10),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

@Composable
private fun BoxScope.EpisodeBadges(
    scale: ProtoScale,
    palette: SubjectPalette,
    subjectSlug: String,
    episode: EpisodeDetail,
) {
    // Preview episodes also reach the when below, so they get both the free badge at the top left
    // and a corner badge.
    if (episode.availability == CourseAvailability.Preview) {
        Image(
            painter = rememberAsyncImagePainter(StarPlanetArt.badgeFree(subjectSlug)),
            contentDescription = null,
            modifier = Modifier.align(Alignment.TopStart).offset(scale.x(7), scale.y(6)).width(scale.x(166)).height(scale.y(74)),
            contentScale = ContentScale.Fit,
        )
    }
    when {
        // Cases are taken in order. Any state other than Playable or Preview shows its label and
        // hides history. A finished episode shows the done badge, even if a resume position is
        // stored. A stored position above zero shows the continue chip. Everything else shows the
        // start badge.
        episode.availability != CourseAvailability.Playable &&
            episode.availability != CourseAvailability.Preview -> CornerChip(scale, palette, episodeStateLabel(episode.availability))
        PlaybackHistory.isDone(episode.slug) -> CornerBadge(scale, StarPlanetArt.badgeDone(subjectSlug))
        PlaybackResumeMemory.recall(episode.slug) > 0L -> CornerChip(scale, palette, "继续看")
        else -> CornerBadge(scale, StarPlanetArt.badgeStart(subjectSlug))
    }
}

/**
 * An image fixed to the bottom-right corner of the cover.
 */
@Composable
private fun BoxScope.CornerBadge(scale: ProtoScale, asset: String) {
    Image(
        painter = rememberAsyncImagePainter(asset),
        contentDescription = null,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .width(scale.x(300))
            .height(scale.y(114)),
        contentScale = ContentScale.Fit,
    )
}

/**
 * A text label in the same bottom-right corner, drawn on the subject's deep color.
 */
@Composable
private fun BoxScope.CornerChip(scale: ProtoScale, palette: SubjectPalette, text: String) {
    Text(
        text = text,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .background(palette.videoDeep, scale.blob(40, 0, 0, 40))
            .padding(horizontal = scale.x(40), vertical = scale.y(20)),
        color = Color.White,
        fontSize = scale.text(52, 9),
        fontWeight = FontWeight.Bold,
    )
}

/**
 * This when has no else branch, so a new CourseAvailability value will not compile until it gets a
 * label here.
 */
private fun episodeStateLabel(availability: CourseAvailability): String =
    when (availability) {
        CourseAvailability.ComingSoon -> "内容制作中"
        CourseAvailability.Unavailable -> "暂时不可用"
        CourseAvailability.Locked -> "前往兑换"
        CourseAvailability.Playable -> "开始学习"
        CourseAvailability.Preview -> "开始试看"
    }

/**
 * These are public because they set both the row split and the scroll limit of two rows of three.
 */
const val EPISODE_GRID_COLUMNS = 3
const val EPISODE_GRID_ROWS = 2

/**
 * Layout values are in design units and are turned into dp through the ProtoScale x and y
 * functions.
 */
private const val EPISODE_GRID_X = 240
private const val EPISODE_GRID_Y = 392
private const val EPISODE_CARD_W = 996
private const val EPISODE_CARD_H = 776
private const val EPISODE_COLUMN_GAP = 168
private const val EPISODE_ROW_GAP = 68

/**
 * The class is a Function1 over LazyListScope, so LazyColumn accepts it as its content lambda.
 * Each call hands the stored rows and settings to episodesScreenLazyContent with the scope it
 * receives.
 */
class EpisodeGridContent(
  val list: List<List<EpisodeDetail>>,
  val scale: ProtoScale,
  val palette: SubjectPalette,
  val subjectSlug: String,
  val onEvent: (Event) -> Unit,
  val favoriteIds: Set<String>,
) : Function1<LazyListScope, Unit> {
  override fun invoke(scope: LazyListScope) {
    episodesScreenLazyContent(
      list,
      scale,
      palette,
      subjectSlug,
      onEvent,
      favoriteIds,
      scope)
  }
}

/**
 * Holds the full row list and draws the row at a given index. The caller supplies the index from
 * LazyListScope.items.
 */
class EpisodeGridItemContent(
  private val items: List<List<EpisodeDetail>>,
  private val scale: ProtoScale,
  private val palette: SubjectPalette,
  private val subjectSlug: String,
  private val onEvent: (Event) -> Unit,
  private val favoriteIds: Set<String>,
) {
  @Composable
  operator fun invoke(
    episodeGridScope: LazyItemScope,
    episodeGridIndex: Int,
  ) {
    // The last row may hold fewer than three episodes, and the Row then just ends early.
    val episodeGridRow = items[episodeGridIndex]
    Row(horizontalArrangement = Arrangement.spacedBy(scale.x(EPISODE_COLUMN_GAP))) {
      episodeGridRow.forEachIndexed { episodeIndex, episode ->
        Box(
          modifier = Modifier
            .width(scale.x(EPISODE_CARD_W).coerceAtLeast(44.dp))
            .height(scale.y(EPISODE_CARD_H).coerceAtLeast(44.dp)),
        ) {
          // Rows hold three episodes, so the overall index is row * 3 + column.
          val index = episodeGridIndex * EPISODE_GRID_COLUMNS + episodeIndex
          // The lambda is remembered per onEvent and episode, so a card keeps its click handler
          // until either changes. Opening an episode sends the slug, while the favorite events
          // below use the id.
          val onOpen = remember(onEvent, episode) {
            { onEvent(Event.OpenEpisode(episode.slug)) }
          }
          EpisodeCard(
            scale,
            palette,
            subjectSlug,
            episode,
            index,
            onOpen)
          // Favorite state is looked up by episode id in the set from the app state.
          val favored = favoriteIds.contains(episode.id)
          val onToggleFavorite = remember(onEvent, episode) {
            { onEvent(Event.ToggleFavorite(episode.id)) }
          }
          // The heart is placed after the card in the same Box, so it draws over the card's
          // top-right corner, inset by 40 design units.
          FavoriteHeart(
            scale,
            favored,
            onToggleFavorite,
            Modifier.align(Alignment.TopEnd).offset(-scale.x(40), scale.y(40)),
            false)
        }
      }
    }
  }
}
