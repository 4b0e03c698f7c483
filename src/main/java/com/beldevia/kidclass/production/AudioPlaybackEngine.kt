/*
 * Keeps all playback state in one object: the current MediaPlayer, its progress reporter, the last
 * published snapshot and a pending skip direction. playRemote first releases whatever played
 * before, publishes a preparing snapshot and prepares the new player asynchronously; its listeners
 * then start playback, mark completion or record failure. Every state change goes through publish,
 * which stores the snapshot before calling the host. playRemote and stop both go through release,
 * so at most one player and one posted tick stay alive, and the tick runs on the main looper.
 */
package com.beldevia.kidclass.production

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

/**
 * Plays one authorized remote audio episode at a time with MediaPlayer. Every change is published
 * as an [AudioPlaybackSnapshot] to the host hook (the playback service); while playing, a tick
 * remembers the resume position and reports progress.
 */
object AudioPlaybackEngine {
    private const val TICK_MILLIS = 1_000L

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var context: Context? = null
    private var host: ((AudioPlaybackSnapshot) -> Unit)? = null
    private var player: MediaPlayer? = null
    private var reporter: LearningProgressReporter? = null
    /**
     * The last published state; the default empty snapshot means nothing is loaded, and stop
     * restores it.
     */
    private var current = AudioPlaybackSnapshot()
    /**
     * Pending previous/next direction, where 0 means no request.
     */
    private var skipRequest = 0

    private val tick = object : Runnable {
        override fun run() {
            // A released player ends the loop without reposting; the same happens below when
            // paused or when no slug is set.
            val active = player ?: return
            if (!current.playing) return
            val position = active.currentPosition
            PlaybackResumeMemory.remember(current.slug ?: return, position, current.durationMillis)
            reporter?.heartbeat(position)
            publish(current.copy(positionMillis = position))
            handler.postDelayed(this, TICK_MILLIS)
        }
    }

    fun install(context: Context) {
        this.context = context.applicationContext
    }

    fun setHost(hook: (AudioPlaybackSnapshot) -> Unit) {
        host = hook
    }

    fun snapshot(): AudioPlaybackSnapshot = current

    /**
     * episodeId is the catalog episode id that progress is reported against.
     */
    fun playRemote(
        episodeSlug: String,
        url: String,
        episodeId: String,
        initialPositionMillis: Int,
        durationMillis: Int,
    ) {
        // Drops the previous player, reporter and tick before anything new is created.
        release()
        PlaybackHistoryMemory.rememberLast(episodeSlug)
        reporter = LearningProgressReporter(episodeId, durationMillis)
        // For example, 500000 with a 300000 duration becomes 300000, and -50 becomes 0; a negative
        // duration narrows the range to 0..0.
        val start = initialPositionMillis.coerceIn(0, durationMillis.coerceAtLeast(0))
        publish(AudioPlaybackSnapshot(episodeSlug, preparing = true, positionMillis = start, durationMillis = durationMillis))
        val created = MediaPlayer()
        // Set before the listeners run, so their identity checks ignore callbacks from a player
        // that a later playRemote or stop has released.
        player = created
        created.setOnPreparedListener { prepared ->
            if (player !== prepared) return@setOnPreparedListener
            if (start > 0) prepared.seekTo(start)
            prepared.start()
            reporter?.seek(start)
            publish(current.copy(preparing = false, playing = true))
            // The first tick comes one second after playback starts.
            handler.postDelayed(tick, TICK_MILLIS)
        }
        created.setOnCompletionListener { completed ->
            if (player !== completed) return@setOnCompletionListener
            reporter?.ended(current.durationMillis)
            PlaybackHistoryMemory.markDone(episodeSlug)
            // A finished episode keeps no resume position, and the published position jumps to the
            // full duration.
            PlaybackResumeMemory.forget(episodeSlug)
            publish(current.copy(playing = false, positionMillis = current.durationMillis))
        }
        created.setOnErrorListener { failed, _, _ ->
            if (player === failed) publish(current.copy(preparing = false, playing = false, failed = true))
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        try {
            created.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            created.setDataSource(url)
            created.prepareAsync()
        } catch (_: Exception) {
            // A source that cannot be set or prepared leaves the player in place but marks the
            // snapshot failed, which makes toggle and seekTo ignore it.
            publish(current.copy(preparing = false, failed = true))
        }
    }

    fun toggle() {
        val active = player ?: return
        if (current.preparing || current.failed) return
        if (current.playing) {
            active.pause()
            // Saving the position at pause lets a later open resume from it.
            remember(active.currentPosition)
            publish(current.copy(playing = false, positionMillis = active.currentPosition))
        } else {
            active.start()
            publish(current.copy(playing = true))
            // Removing first keeps a resume from stacking a second tick on one already posted.
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, TICK_MILLIS)
        }
    }

    fun seekBy(deltaMillis: Int) {
        val active = player ?: return
        // Clamped by seekTo: at 5000 with -10000 the target is 0.
        seekTo(active.currentPosition + deltaMillis)
    }

    fun seekTo(positionMillis: Int) {
        val active = player ?: return
        if (current.preparing || current.failed) return
        val target = positionMillis.coerceIn(0, current.durationMillis.coerceAtLeast(0))
        active.seekTo(target)
        reporter?.seek(target)
        remember(target)
        publish(current.copy(positionMillis = target))
    }

    /**
     * Previous and next belong to the screen's playlist, so the request is kept for the screen to
     * take with [takeSkipRequest].
     */
    fun requestSkip(direction: Int) {
        if (current.slug == null) return
        skipRequest = direction
        // Republishing the unchanged snapshot tells the host a request is waiting.
        publish(current)
    }

    /**
     * Hands out the request once: a second call returns 0.
     */
    fun takeSkipRequest(): Int = skipRequest.also { skipRequest = 0 }

    fun stop() {
        if (player == null && current.slug == null) return
        // The position is saved only from a player that prepared and did not fail.
        player?.let { active -> if (!current.preparing && !current.failed) remember(active.currentPosition) }
        release()
        publish(AudioPlaybackSnapshot())
    }

    private fun remember(positionMillis: Int) {
        val slug = current.slug ?: return
        PlaybackResumeMemory.remember(slug, positionMillis, current.durationMillis)
    }

    private fun release() {
        // The tick is removed before the player is released so it cannot read a released player.
        handler.removeCallbacks(tick)
        reporter?.release()
        reporter = null
        player?.release()
        player = null
        skipRequest = 0
    }

    private fun publish(snapshot: AudioPlaybackSnapshot) {
        current = snapshot
        // The snapshot is stored before the host runs, so a host calling snapshot() sees the new
        // state.
        host?.invoke(snapshot)
    }
}
