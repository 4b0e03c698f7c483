/*
 * Merges learning progress items into local playback memory: each item whose episode is in the
 * remote media manifest either marks the episode done or offers a resume position, and may
 * register it as last learned.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.LearningProgressItem
import com.beldevia.kidclass.production.PlaybackHistoryMemory
import com.beldevia.kidclass.production.PlaybackResumeMemory
import com.beldevia.kidclass.production.RemoteMediaManifest

fun mergeLearningProgress(items: List<LearningProgressItem>) {
    // An item whose episode slug is missing from the manifest is skipped whole, including the
    // last-learned step below.
    items.forEach { item ->
        val entry = RemoteMediaManifest.bySlug[item.episodeSlug] ?: return@forEach
        // Seconds to milliseconds, e.g. 95 s becomes 95_000.
        val durationMs = entry.durationSeconds * 1_000
        // Completion wins. A zero or negative resume position records nothing.
        if (item.completed) {
            PlaybackHistoryMemory.markDone(item.episodeSlug)
        } else if (item.resumePositionMs > 0) {
            PlaybackResumeMemory.rememberIfAbsent(item.episodeSlug, item.resumePositionMs, durationMs)
        }
        // 「上次学习」仅在本地尚无时补登，不覆盖已有记录。
        PlaybackHistoryMemory.rememberLastIfAbsent(item.episodeSlug)
    }
}
