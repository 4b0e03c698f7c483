package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.beldevia.kidclass.production.AudioPlaybackEngine
import com.beldevia.kidclass.production.AudioPlaybackSnapshot
import com.beldevia.kidclass.production.CourseAvailability
import com.beldevia.kidclass.production.EpisodeDetail
import com.beldevia.kidclass.production.PlaybackResumeMemory
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.SeriesSummary
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.clickable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.RowScope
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
import com.tencent.kuikly.compose.foundation.lazy.LazyRow
import com.tencent.kuikly.compose.foundation.lazy.items
import com.tencent.kuikly.compose.foundation.lazy.itemsIndexed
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
import kotlinx.coroutines.delay

// How often the screen reads the engine's snapshot and takes its skip requests.
private const val AUDIO_POLL_MILLIS = 500L

// Skip distance of the back-15 and forward-15 controls.
private const val AUDIO_SKIP_MILLIS = 15_000L

// Number of tappable segments in the progress bar; a tap seeks to the segment's start.
private const val AUDIO_PROGRESS_SEGMENTS = 20

// Minute options of the sleep timer: 5, 10, ... 30.
private const val SLEEP_MINUTE_OPTIONS = 6

/**
 * Audio player: series chips, a turntable with the series cover, the player panel, and the
 * playlist grouped by section. Playback runs in [AudioPlaybackEngine]; the screen reads its
 * snapshot, and playing an episode goes through the reducer as [Event.OpenEpisode].
 */
@Composable
fun AudioScreen(state: ExperienceAppState, onEvent: (Event) -> Unit) {
    val subjectSlug = state.selectedSubjectSlug
    val palette = StarPlanetTheme.forSubject(subjectSlug)
    // Only audio series of the selected subject are offered, in sortOrder.
    val series = state.home.content?.series?.filter {
        it.subjectSlug == subjectSlug && it.contentKind == "audio"
    }?.sortedBy { it.sortOrder } ?: emptyList()
    // Detail held for another series counts as missing, as on the video screen.
    val detail = state.seriesDetail.content?.takeIf { it.summary.slug == state.selectedSeriesSlug }
    val groups = audioPlaylistGroups(detail)
    // The flat order matches the reducer's episode numbering, so SelectEpisode indices agree.
    val episodes = groups.flatMap { it.episodes }
    val selectedIndex = state.selectedEpisodeIndex
    val selected = episodes.getOrNull(selectedIndex)
    var snapshot by remember { mutableStateOf(AudioPlaybackEngine.snapshot()) }
    var sleep by remember { mutableStateOf<SleepPick>(SleepPick.Off) }
    var choosingSleep by remember { mutableStateOf(false) }

    // Selecting an episode and playing it are two events, so the reducer knows the index before
    // the play request.
    val play = { index: Int ->
        episodes.getOrNull(index)?.let { episode ->
            onEvent(Event.SelectEpisode(index))
            onEvent(Event.OpenEpisode(episode.slug))
        }
        Unit
    }
    val currentPlay by rememberUpdatedState(play)
    val currentEpisodes by rememberUpdatedState(episodes)
    val currentIndex by rememberUpdatedState(selectedIndex)
    val currentSleep by rememberUpdatedState(sleep)

    // Resume positions are written out and playback stops when the screen leaves composition.
    // Effects are disposed in reverse order, so the stop (which remembers the position) runs
    // before the flush.
    DisposableEffect(Unit) { AudioScreenDisposeFlush() }
    DisposableEffect(Unit) { AudioScreenDisposeStop() }

    LaunchedEffect(Unit) {
        while (true) {
            val previous = snapshot
            val next = AudioPlaybackEngine.snapshot()
            snapshot = next
            // Previous and next from the notification step through this playlist.
            val skip = AudioPlaybackEngine.takeSkipRequest()
            if (skip != 0) currentPlay(currentIndex + skip)
            // The engine reports an ended episode as stopped at its full duration.
            val ended = previous.playing && !next.playing && next.slug != null &&
                next.slug == previous.slug && next.durationMillis > 0 &&
                next.positionMillis >= next.durationMillis
            if (ended) {
                val pick = currentSleep
                if (pick is SleepPick.Episodes && pick.count <= 1) {
                    // The last episode of an episode-count timer has played; nothing follows.
                    sleep = SleepPick.Off
                } else {
                    if (pick is SleepPick.Episodes) sleep = SleepPick.Episodes(pick.count - 1)
                    // Autoplay stops before a lesson that cannot play (locked, coming soon or unavailable).
                    val following = currentEpisodes.getOrNull(currentIndex + 1)?.availability
                    if (following == CourseAvailability.Playable || following == CourseAvailability.Preview) currentPlay(currentIndex + 1)
                }
            }
            delay(AUDIO_POLL_MILLIS)
        }
    }
    // A minute timer pauses playback once its time has passed, then turns itself off.
    LaunchedEffect(sleep) {
        val pick = sleep as? SleepPick.Minutes ?: return@LaunchedEffect
        delay(pick.minutes * 60_000L)
        if (AudioPlaybackEngine.snapshot().playing) AudioPlaybackEngine.toggle()
        sleep = SleepPick.Off
    }

    StarPlanetSurface(
        palette.audioLight,
        backgroundArt = StarPlanetArt.audioBackground(subjectSlug),
    ) { scale ->
        AudioSeriesChips(scale, palette, series, state.selectedSeriesSlug, onEvent)
        val summary = detail?.summary
        if (selected == null || summary == null) {
            // Loading shows while either request runs; otherwise the series has nothing yet.
            Text(
                text = if (state.home.loading || state.seriesDetail.loading) "正在读取课程" else "内容制作中",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = scale.text(90, 12),
                fontWeight = FontWeight.Bold,
            )
        } else {
            val coverIndex = series.indexOfFirst { it.slug == summary.slug }.coerceAtLeast(0)
            TurntableArt(
                scale,
                subjectSlug,
                CoverImages.source(summary.cover, StarPlanetArt.cover(coverIndex)),
                TurntableDisc(centerX = 1150f, centerY = 1000f, coverDiameter = 1100f, labelFillDiameter = 480f),
            )
            val isCurrent = snapshot.owns(selected.slug)
            AudioPlayerPanel(
                scope = this,
                scale = scale,
                palette = palette,
                subjectSlug = subjectSlug,
                detail = selected,
                snapshot = snapshot,
                isCurrent = isCurrent,
                isPaused = isCurrent && !snapshot.playing && !snapshot.preparing,
                resumeMs = PlaybackResumeMemory.recall(selected.slug).toLong().takeIf { it > 0 },
                count = (sleep as? SleepPick.Episodes)?.count,
                sleeping = sleep != SleepPick.Off,
                // A paused current episode resumes in the engine; any other starts through the
                // reducer, which authorizes it first.
                onPlay = { if (isCurrent && !snapshot.failed) AudioPlaybackEngine.toggle() else play(selectedIndex) },
                onPause = { AudioPlaybackEngine.toggle() },
                onSeek = { target -> AudioPlaybackEngine.seekTo(target.toInt()) },
                onSeekFrom = { delta -> AudioPlaybackEngine.seekBy(delta.toInt()) },
                onBack = { onEvent(Event.Back) },
                onSleep = { choosingSleep = true },
                summary = summary,
                index = selectedIndex,
                total = episodes.size,
            )()
            AudioPlaylist(scale, palette, subjectSlug, groups, selectedIndex, play)
        }
        StarBackButton(scale, StarPlanetArt.back(subjectSlug)) { onEvent(Event.Back) }
        if (choosingSleep) {
            SleepSheet(scale, palette, sleep, { choosingSleep = false }) { pick ->
                sleep = pick
                choosingSleep = false
            }
        }
    }
}

/**
 * Sections in sortOrder, each with its episodes in sortOrder; startIndex is the group's first
 * position in the flat playlist.
 */
internal fun audioPlaylistGroups(detail: SeriesDetail?): List<AudioPlaylistGroup> {
    var start = 0
    return detail?.sections.orEmpty().sortedBy { it.sortOrder }.map { section ->
        val episodes = section.episodes.sortedBy { it.sortOrder }
        AudioPlaylistGroup(section.slug, section.title, start, episodes).also { start += episodes.size }
    }
}

/** Minutes and seconds of a position, e.g. 125,000 ms reads "2:05". */
private fun audioClock(millis: Long): String {
    val seconds = (millis / 1000).coerceAtLeast(0)
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}

@Composable
private fun BoxScope.AudioSeriesChips(
    scale: ProtoScale,
    palette: SubjectPalette,
    series: List<SeriesSummary>,
    activeSeriesSlug: String?,
    onEvent: (Event) -> Unit,
) {
    LazyRow(
        modifier = Modifier.align(Alignment.TopStart).offset(scale.x(330), scale.y(90)).width(scale.x(1800)),
        horizontalArrangement = Arrangement.spacedBy(scale.x(40)),
    ) {
        items(series, key = { it.slug }) { item ->
            val active = item.slug == activeSeriesSlug
            StarPressButton(
                onClick = { onEvent(Event.SelectSeries(item.slug)) },
                modifier = Modifier.height(scale.y(150).coerceAtLeast(44.dp)),
                shape = scale.pill(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (active) palette.audioDeep else palette.audioBase,
                    contentColor = Color.White,
                ),
                contentPadding = PaddingValues(horizontal = scale.x(60), vertical = 0.dp),
            ) {
                Text(item.title, color = Color.White, fontSize = scale.text(60, 10), fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}

/**
 * The turntable art sized to the disc, with the cover clipped round as its label. Design units
 * are converted through scale.
 */
@Composable
private fun BoxScope.TurntableArt(scale: ProtoScale, subjectSlug: String, cover: String, disc: TurntableDisc) {
    val discSize = scale.square(disc.coverDiameter.toInt())
    Image(
        painter = rememberAsyncImagePainter(StarPlanetArt.turntable(subjectSlug)),
        contentDescription = null,
        modifier = Modifier.align(Alignment.TopStart)
            .offset(scale.x((disc.centerX - disc.coverDiameter / 2).toInt()), scale.y((disc.centerY - disc.coverDiameter / 2).toInt()))
            .size(discSize),
        contentScale = ContentScale.Fit,
    )
    if (disc.labelFillDiameter > 0f) {
        Image(
            painter = rememberAsyncImagePainter(cover),
            contentDescription = null,
            modifier = Modifier.align(Alignment.TopStart)
                .offset(scale.x((disc.centerX - disc.labelFillDiameter / 2).toInt()), scale.y((disc.centerY - disc.labelFillDiameter / 2).toInt()))
                .size(scale.square(disc.labelFillDiameter.toInt()))
                .clip(scale.pill()),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Player panel under the turntable: title, series line, progress, time and the controls. The
 * current episode shows the engine's position; any other shows its remembered resume position.
 */
@Composable
internal fun audioScreenContent(
    scope: BoxScope,
    scale: ProtoScale,
    palette: SubjectPalette,
    subjectSlug: String,
    detail: EpisodeDetail,
    snapshot: AudioPlaybackSnapshot,
    isCurrent: Boolean,
    isPaused: Boolean,
    resumeMs: Long?,
    count: Int?,
    sleeping: Boolean,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onSeekFrom: (Long) -> Unit,
    onBack: () -> Unit,
    onSleep: () -> Unit,
    summary: SeriesSummary,
    index: Int,
    total: Int,
) {
    val durationMs = if (isCurrent && snapshot.durationMillis > 0) snapshot.durationMillis.toLong() else detail.durationSeconds * 1000L
    val positionMs = if (isCurrent) snapshot.positionMillis.toLong() else resumeMs ?: 0L
    val playing = isCurrent && snapshot.playing
    Column(
        modifier = with(scope) { Modifier.align(Alignment.TopStart) }.offset(scale.x(250), scale.y(1600)).width(scale.x(1800)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(episodeDisplayTitle(detail.title), color = Color.White, fontSize = scale.text(80, 13), fontWeight = FontWeight.Bold, maxLines = 1)
        Text(
            "${summary.title} · 第 ${index + 1}/$total 集",
            color = Color.White,
            fontSize = scale.text(50, 9),
        )
        Spacer(Modifier.height(scale.y(24)))
        // Segments before the position are filled; seeking by segment only applies to the
        // episode the engine holds.
        Row(Modifier.fillMaxWidth().height(scale.y(40).coerceAtLeast(12.dp)), horizontalArrangement = Arrangement.spacedBy(scale.x(6))) {
            repeat(AUDIO_PROGRESS_SEGMENTS) { segment ->
                val segmentStart = durationMs * segment / AUDIO_PROGRESS_SEGMENTS
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .background(if (durationMs > 0 && segmentStart < positionMs) palette.audioDeep else Color(0x66FFFFFF), scale.pill())
                        .clickable(enabled = isCurrent) { onSeek(segmentStart) },
                )
            }
        }
        Text(
            when {
                isCurrent && snapshot.failed -> "播放失败，请重试"
                isCurrent && snapshot.preparing -> "正在准备…"
                else -> "${audioClock(positionMs)} / ${audioClock(durationMs)}"
            },
            color = Color.White,
            fontSize = scale.text(50, 9),
        )
        Spacer(Modifier.height(scale.y(20)))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(scale.x(60))) {
            AudioIconButton(scale, StarPlanetArt.back15, "后退15秒") { onSeekFrom(-AUDIO_SKIP_MILLIS) }
            if (playing) {
                AudioIconButton(scale, StarPlanetArt.pause, "暂停", big = true, onClick = onPause)
            } else {
                AudioIconButton(scale, StarPlanetArt.play, if (isPaused) "继续播放" else "播放", big = true, onClick = onPlay)
            }
            AudioIconButton(scale, StarPlanetArt.forward15, "前进15秒") { onSeekFrom(AUDIO_SKIP_MILLIS) }
            AudioIconButton(scale, if (sleeping) StarPlanetArt.sleepOn else StarPlanetArt.sleep, "定时关闭", onClick = onSleep)
        }
        // An episode-count timer shows how many episodes are left to play.
        count?.let { Text("还剩 $it 集后停止", color = Color.White, fontSize = scale.text(46, 9)) }
    }
}

@Composable
private fun AudioIconButton(scale: ProtoScale, icon: String, description: String, big: Boolean = false, onClick: () -> Unit) {
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.size(scale.square(if (big) 220 else 150).coerceAtLeast(44.dp)),
        shape = scale.pill(),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
        contentPadding = PaddingValues(0.dp),
    ) {
        Image(
            painter = rememberAsyncImagePainter(icon),
            contentDescription = description,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}

/** The playlist panel on the right: one heading per section, then its episodes. */
@Composable
private fun BoxScope.AudioPlaylist(
    scale: ProtoScale,
    palette: SubjectPalette,
    subjectSlug: String,
    groups: List<AudioPlaylistGroup>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.align(Alignment.TopStart)
            .offset(scale.x(2250), scale.y(120))
            .width(scale.x(1450) + scale.endInset)
            .height(scale.y(1900))
            .background(palette.audioDeep.copy(alpha = 0.85f), scale.blob(80, 80, 80, 80))
            .clip(scale.blob(80, 80, 80, 80)),
        contentPadding = PaddingValues(horizontal = scale.x(50), vertical = scale.y(40)),
        verticalArrangement = Arrangement.spacedBy(scale.y(16)),
    ) {
        groups.forEachIndexed { groupIndex, group ->
            item(key = "heading-${group.slug}") { AudioPlaylistHeadingSlot(scale, group, groupIndex)(this) }
            // Episode slugs key the rows, so a slug may appear only once in the series.
            itemsIndexed(group.episodes, key = { _, episode -> episode.slug }) { index, _ ->
                AudioPlaylistItemContent(group.episodes, group, scale, palette, subjectSlug, selectedIndex, onSelect)(this, index)
            }
        }
    }
}

@Composable
internal fun AudioPlaylistHeading(scale: ProtoScale, group: AudioPlaylistGroup, first: Boolean) {
    // Every heading but the first gets a gap above it, separating it from the previous section.
    if (!first) Spacer(Modifier.height(scale.y(30)))
    Text(group.title, color = Color.White, fontSize = scale.text(62, 10), fontWeight = FontWeight.Bold)
}

/**
 * One playlist row: icon, ordinal and title, duration, and a mark for a finished or resumable
 * episode. The active row is highlighted.
 */
@Composable
internal fun AudioPlaylistRow(
    scale: ProtoScale,
    palette: SubjectPalette,
    subjectSlug: String,
    detail: EpisodeDetail,
    index: Int,
    active: Boolean,
    done: Boolean,
    resumable: Boolean,
    onSelect: () -> Unit,
) {
    StarPressButton(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth().height(scale.y(150).coerceAtLeast(44.dp)),
        shape = scale.pill(),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (active) palette.audioBase else Color.Transparent,
            contentColor = Color.White,
        ),
        contentPadding = PaddingValues(horizontal = scale.x(30), vertical = 0.dp),
    ) {
        Image(
            painter = rememberAsyncImagePainter(StarPlanetArt.rowIcon(subjectSlug)),
            contentDescription = null,
            modifier = Modifier.size(scale.square(90).coerceAtLeast(20.dp)),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(scale.x(24)))
        Text(
            "${episodeOrdinal(index)}  ${episodeDisplayTitle(detail.title)}",
            modifier = Modifier.weight(1f),
            color = if (active) StarPlanetTheme.playingAccent else Color.White,
            fontSize = scale.text(54, 10),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // Done wins over a saved position, as on the episode cards.
        val mark = when {
            done -> "已听完"
            resumable -> "继续听"
            else -> audioClock(detail.durationSeconds * 1000L)
        }
        Text(mark, color = Color.White, fontSize = scale.text(46, 9))
    }
}

/** Sleep timer choices over a dim scrim; a tap outside the card closes it unchanged. */
@Composable
private fun BoxScope.SleepSheet(
    scale: ProtoScale,
    palette: SubjectPalette,
    current: SleepPick,
    onDismiss: () -> Unit,
    onPick: (SleepPick) -> Unit,
) {
    DismissOnBack(onDismiss)
    StarPressButton(
        onClick = onDismiss,
        modifier = Modifier.fillMaxSize(),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0x66000000), contentColor = Color.Transparent),
        contentPadding = PaddingValues(0.dp),
        pressScale = false,
    ) { }
    Column(
        modifier = Modifier.align(Alignment.Center)
            .width(scale.x(1100))
            .height(scale.y(1500))
            .background(palette.audioDeep, scale.blob(80, 80, 80, 80))
            .padding(scale.x(50)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("定时关闭", color = Color.White, fontSize = scale.text(72, 12), fontWeight = FontWeight.Bold)
            // A running minute timer shows its length beside the title.
            if (current is SleepPick.Minutes) {
                Spacer(Modifier.width(scale.x(30)))
                SleepMinutesLabel(current.minutes, scale)(this)
            }
        }
        Spacer(Modifier.height(scale.y(20)))
        SleepOption(scale, "不开启", current == SleepPick.Off) { onPick(SleepPick.Off) }
        SleepOption(scale, "播完本集", current == SleepPick.Episodes(1)) { onPick(SleepPick.Episodes(1)) }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            items(SLEEP_MINUTE_OPTIONS) { index -> SleepPickItem(scale, onPick)(this, index) }
        }
    }
}

@Composable
private fun SleepOption(scale: ProtoScale, label: String, selected: Boolean, onClick: () -> Unit) {
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(scale.y(140).coerceAtLeast(44.dp)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            text = label,
            color = if (selected) StarPlanetTheme.playingAccent else Color.White,
            fontSize = scale.text(58, 10),
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * As a data class, equality compares slug, title, startIndex and every episode in the list.
 */
internal data class AudioPlaylistGroup(
    val slug: String,
    val title: String,
    val startIndex: Int,
    val episodes: List<EpisodeDetail>,
)

/**
 * Binds one playlist index so a row can take a no-argument click.
 */
internal class AudioPlaylistSelectAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSelect(index)
}

/**
 * The item scope is ignored. Only group index 0 is drawn with first = true.
 */
internal class AudioPlaylistHeadingSlot(
    private val scale: ProtoScale,
    private val group: AudioPlaylistGroup,
    private val groupIndex: Int,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = AudioPlaylistHeading(scale = scale, group = group, first = groupIndex == 0)
}

internal class AudioPlaylistItemContent(
    private val items: List<EpisodeDetail>,
    private val group: AudioPlaylistGroup,
    private val scale: ProtoScale,
    private val palette: SubjectPalette,
    private val subjectSlug: String,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val detail = items[index]
        // The index is local to the group. For example, startIndex 8 and index 2 give playlist
        // position 10.
        val realIndex = group.startIndex + index
        val active = realIndex == selectedIndex
        val done = PlaybackHistory.isDone(detail.slug)
        // Any remembered position above zero marks the episode resumable.
        val resumable = PlaybackResumeMemory.recall(detail.slug) > 0
        // Keyed on onSelect and realIndex, so the action is rebuilt only when either changes.
        val select = remember(onSelect, realIndex) { AudioPlaylistSelectAction(onSelect = onSelect, index = realIndex) }
        AudioPlaylistRow(scale = scale, palette = palette, subjectSlug = subjectSlug, detail = detail, index = realIndex, active = active, done = done, resumable = resumable, onSelect = select)
    }
}

/**
 * Captures every argument of audioScreenContent so the screen content can be handed around as a
 * composable value and invoked later.
 */
internal class AudioPlayerPanel(
    private val scope: BoxScope,
    private val scale: ProtoScale,
    private val palette: SubjectPalette,
    private val subjectSlug: String,
    private val detail: EpisodeDetail,
    private val snapshot: AudioPlaybackSnapshot,
    private val isCurrent: Boolean,
    private val isPaused: Boolean,
    private val resumeMs: Long?,
    private val count: Int?,
    private val sleeping: Boolean,
    private val onPlay: () -> Unit,
    private val onPause: () -> Unit,
    private val onSeek: (Long) -> Unit,
    private val onSeekFrom: (Long) -> Unit,
    private val onBack: () -> Unit,
    private val onSleep: () -> Unit,
    private val summary: SeriesSummary,
    private val index: Int,
    private val total: Int,
) {
    /**
     * Forwards the captured values unchanged.
     */
    @Composable
    operator fun invoke() = audioScreenContent(scope = scope, scale = scale, palette = palette, subjectSlug = subjectSlug, detail = detail, snapshot = snapshot, isCurrent = isCurrent, isPaused = isPaused, resumeMs = resumeMs, count = count, sleeping = sleeping, onPlay = onPlay, onPause = onPause, onSeek = onSeek, onSeekFrom = onSeekFrom, onBack = onBack, onSleep = onSleep, summary = summary, index = index, total = total)
}

/**
 * Writes out remembered resume positions when the effect is disposed.
 */
internal class AudioScreenDisposeFlush : DisposableEffectResult {
    override fun dispose() = PlaybackResumeMemory.flush()
}

/**
 * Stops the shared playback engine when the effect leaves composition.
 */
internal class AudioScreenDisposeStop : DisposableEffectResult {
    override fun dispose() = AudioPlaybackEngine.stop()
}

/**
 * Each value is one exclusive choice: a minute count, an episode count, or Off with no amount.
 */
private sealed interface SleepPick {
    data class Minutes(val minutes: Long) : SleepPick
    data class Episodes(val count: Int) : SleepPick
    data object Off : SleepPick
}

/**
 * One sleep-timer row per index. Picking always yields SleepPick.Minutes, never another option.
 */
private class SleepPickItem(
    private val scale: ProtoScale,
    private val onPick: (SleepPick) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Options are 5, 10, 15, ... minutes.
        val minutes = (index + 1) * 5L
        StarPressButton(
            onClick = remember(onPick, minutes) { { onPick(SleepPick.Minutes(minutes)) } },
            modifier = Modifier.fillMaxWidth().height(scale.y(140).coerceAtLeast(44.dp)),
            shape = RectangleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
            contentPadding = PaddingValues(0.dp),
        ) { Text(text = "$minutes 分钟", fontSize = scale.text(58, minimumSp = 10), fontWeight = FontWeight.Bold) }
    }
}

/**
 * Matches SleepPickItem's label: the text scale is 58, never below 10, and bold. The minutes value
 * is shown as given.
 */
internal class SleepMinutesLabel(
    private val minutes: Long,
    private val scale: ProtoScale,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) = Text(text = "$minutes 分钟", fontSize = scale.text(58, minimumSp = 10), fontWeight = FontWeight.Bold)
}

/**
 * Visible only in this file; labelFillDiameter is zero unless passed.
 */
private data class TurntableDisc(
    val centerX: Float,
    val centerY: Float,
    val coverDiameter: Float,
    val labelFillDiameter: Float = 0f,
)
