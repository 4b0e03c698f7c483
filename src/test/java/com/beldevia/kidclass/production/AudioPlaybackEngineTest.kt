package com.beldevia.kidclass.production

import android.app.Application
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The audio engine plays an authorized lesson from the stand-in's media host. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioPlaybackEngineTest {
    @Test
    fun playingAdvancesTheSnapshotsAndKeepsTheResumePosition() {
        val token = signIn("13800000501")
        val episode = success<SeriesDetail> { ProductionApi.loadSeries(token, "english-audio-01", it) }.sections[0].episodes[0]
        val authorization = success<PlaybackAuthorization> { ProductionApi.authorizePlayback(token, episode.slug, it) }
        val duration = episode.durationSeconds * 1000
        // The device's media player is a shadow here: it is told how long the served lesson plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(authorization.url), ShadowMediaPlayer.MediaInfo(duration, 0))
        val published = mutableListOf<AudioPlaybackSnapshot>()
        AudioPlaybackEngine.setHost { published += it }

        AudioPlaybackEngine.playRemote(episode.slug, authorization.url, episode.id, 0, duration)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        val playing = AudioPlaybackEngine.snapshot()
        assertTrue(playing.playing && playing.positionMillis >= 15_000)
        assertTrue(published.first().preparing && published.count { it.playing } > 10)

        AudioPlaybackEngine.seekBy(-15_000)
        shadowOf(Looper.getMainLooper()).idle()
        AudioPlaybackEngine.toggle()
        assertEquals(false, AudioPlaybackEngine.snapshot().playing)
        AudioPlaybackEngine.stop()
        assertEquals(AudioPlaybackSnapshot(), AudioPlaybackEngine.snapshot())
        assertTrue(PlaybackResumeMemory.recall(episode.slug) in 3_000..10_000)
        assertEquals("english-audio-01-1", PlaybackHistoryMemory.lastEpisode("english-audio-01"))
    }
}
