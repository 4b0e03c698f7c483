/*
 * Wraps PlaybackHistoryMemory's completion and last-episode lookups so that composables reading
 * them recompose whenever the memory reports a change, through one shared integer counter.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.beldevia.kidclass.production.PlaybackHistoryMemory

/**
 * 播放进度的 Compose 响应式投影：订阅 PlaybackHistoryMemory 的变更，
 * 每次变更递增 revisionState，使读取方随之重组。
 */
object PlaybackHistory {
    private val revisionState: MutableState<Int> = mutableStateOf(0)

    init {
        // Runs on first access to this object, so the hook is wired only once PlaybackHistory is
        // used, and the assignment replaces any earlier onChanged handler.
        PlaybackHistoryMemory.onChanged = { revisionState.value++ }
    }

    /** 单集是否已看完；读取 revisionState 以便变更时触发重组。 */
    fun isDone(slug: String): Boolean {
        revisionState.value
        return PlaybackHistoryMemory.isDone(slug)
    }

    /** 该系列上次停下的集；读取 revisionState 以便变更时触发重组。 */
    fun lastEpisode(seriesSlug: String): String? {
        revisionState.value
        return PlaybackHistoryMemory.lastEpisode(seriesSlug)
    }
}
