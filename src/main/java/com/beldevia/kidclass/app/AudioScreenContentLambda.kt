package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.beldevia.kidclass.production.AudioPlaybackSnapshot
import com.beldevia.kidclass.production.EpisodeDetail
import com.beldevia.kidclass.production.SeriesSummary
import com.tencent.kuikly.compose.foundation.layout.BoxScope

/**
 * Captures every argument of audioScreenContent so the screen content can be handed around as a
 * composable value and invoked later.
 */
internal class AudioScreenContentLambda(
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
    private val onPlay: () -> Unit,
    private val onPause: () -> Unit,
    private val onSeek: (Long) -> Unit,
    private val onSeekFrom: (Long) -> Unit,
    private val onBack: () -> Unit,
    private val onSleep: () -> Unit,
    private val summary: SeriesSummary,
    private val index: Int,
    private val total: Int,
) : @Composable (composer: Composer, changed: Int) -> Unit {
    /**
     * Forwards the captured values unchanged, plus the composer and changed flags, which are
     * passed as changed1.
     */
    @Composable
    override fun invoke(composer: Composer, changed: Int) = audioScreenContent(scope = scope, scale = scale, palette = palette, subjectSlug = subjectSlug, detail = detail, snapshot = snapshot, isCurrent = isCurrent, isPaused = isPaused, resumeMs = resumeMs, count = count, onPlay = onPlay, onPause = onPause, onSeek = onSeek, onSeekFrom = onSeekFrom, onBack = onBack, onSleep = onSleep, summary = summary, index = index, total = total, composer = composer, changed1 = changed)
}
