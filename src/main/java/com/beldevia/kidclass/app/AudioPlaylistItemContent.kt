package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import com.beldevia.kidclass.production.EpisodeDetail
import com.beldevia.kidclass.production.PlaybackResumeMemory
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

internal class AudioPlaylistItemContent(
    private val items: List<*>,
    private val group: AudioPlaylistGroup,
    private val scale: ProtoScale,
    private val palette: SubjectPalette,
    private val subjectSlug: String,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit,
) : @Composable LazyItemScope.(index: Int, composer: Composer, changed: Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Throws if the item is not an EpisodeDetail.
        val detail = items[index] as EpisodeDetail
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
