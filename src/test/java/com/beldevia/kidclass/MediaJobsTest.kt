/*
 * Drives the running app under Robolectric in a landscape 960×540 configuration to check video
 * series and episode screens, the audio player with its foreground notification, and the resume of
 * a saved playback hand-off. Each test signs in through shared helpers, then steps an AppDriver by
 * tapping on-screen texts and waiting for others. Server-side effects are read back through
 * ProductionApi calls against the shared `server`. Where a test edits the server catalog, it puts
 * the entry back in a `finally` block, because the catalog outlives the test. Time-driven
 * behaviour such as timers, seeking and track ends is reached by advancing the main looper clock.
 */
package com.beldevia.kidclass

import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.beldevia.kidclass.app.StarPlanetArt
import com.beldevia.kidclass.media.AudioPlaybackService
import com.beldevia.kidclass.media.LocalMediaPlayerActivity
import com.beldevia.kidclass.production.ApiResult
import com.beldevia.kidclass.production.AudioPlaybackEngine
import com.beldevia.kidclass.production.FavoriteItem
import com.beldevia.kidclass.production.PendingPlayback
import com.beldevia.kidclass.production.ProductionApi
import com.beldevia.kidclass.production.ProductionAuthApi
import com.beldevia.kidclass.production.ProductionPlaybackResumeApi
import com.beldevia.kidclass.production.RedeemCode
import com.beldevia.kidclass.production.RedeemReceipt
import com.beldevia.kidclass.production.eventually
import com.beldevia.kidclass.production.profileOf
import com.beldevia.kidclass.production.server
import com.beldevia.kidclass.production.signIn
import com.beldevia.kidclass.production.success
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Video series, episodes and player hand-off, the audio player, and the pending playback resume, in the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class MediaJobsTest {
    @Test
    fun `the video rail picks a series and shows its sections`() {
        signIn("13900001221")
        val app = AppDriver().waitFor("视频专题")
        // Wrong subject first: back home, pick 通识 (综合), and its own series and sections show.
        app.tap("科学").tap("视频专题").waitFor("一起看全部课程")
        assertTrue(app.texts().any { it.startsWith("科学") && it.endsWith("看课") })
        app.back().tap("通识").tap("视频专题").waitFor("一起看全部课程")
        app.tap("看课")
        // Three sections for the general series, and no leftover science rows from the earlier
        // pick.
        assertTrue(app.shows("共 3 节") && app.texts().none { it.startsWith("科学") })
        assertTrue(app.images().any { it.startsWith("cover://") })
        // The full-course entry lists every episode, so both the first and the third row must
        // appear.
        app.tap("一起看全部课程").waitFor("03  综合看课 第3课")
        assertTrue(app.shows("01  综合看课 第1课"))
    }

    @Test
    fun `an episode plays, goes to redeem or says coming soon, and its heart follows the server`() {
        profileOf(signIn("13900001222"))
        val app = AppDriver().waitFor("视频专题").tap("通识").tap("视频专题").waitFor("一起看全部课程").tap("一起看全部课程").waitFor("第3课")
        // Tapping an episode starts the local player activity instead of playing inline, and the
        // launch intent carries the playlist.
        app.tap("01  综合看课")
        val player = shadowOf(app.activity).nextStartedActivity
        assertEquals(LocalMediaPlayerActivity::class.java.name, player.component?.className)
        assertEquals("general-video-01-1", player.getStringExtra("episode_slug"))
        // The playlist travels as a JSON object whose keys are episode slugs; the test expects the
        // keys in episode order 1 to 3.
        val ids = JSONObject(player.getStringExtra("episode_ids")!!).keys().asSequence().toList()
        assertEquals((1..3).map { "general-video-01-$it" }, ids)

        app.tap("♡").waitFor("♥")
        // Reads the favorites from the server, so the assertions check what was stored there and
        // not the screen's own state.
        val favorites = { success<List<FavoriteItem>> { ProductionApi.loadFavorites(ProductionAuthApi.accessTokenOrNull()!!, it) }.map { it.slug } }
        assertEquals(listOf("general-video-01-1"), favorites())
        // The server no longer knows episode 2: its heart goes back to empty.
        val episodes = server.catalog.episodes
        // The index is kept so the episode goes back into the same place in the shared catalog.
        val at = episodes.indexOfFirst { it.slug == "general-video-01-2" }
        val second = episodes.removeAt(at)
        try {
            app.tap("♡")
            // Waits until two empty hearts show: episode 3 was never liked, and episode 2's heart
            // reverts once the server rejects it.
            eventually { app.idle().texts().count { it == "♡" }.takeIf { it == 2 } }
        } finally {
            episodes.add(at, second)
        }
        assertEquals(listOf("general-video-01-1"), favorites())

        // Episode 2 is not redeemed for this account, so opening it leads to the redeem page
        // instead of the player.
        app.tap("02  综合看课").waitFor("兑换课程")
        app.back().back().back().tap("数学")
        // Math videos whose media is not made yet.
        val mediaFiles = server.catalog.data.getJSONObject("media_files")
        // With no mp4 entry in the media files, math videos have no media; it is restored in
        // `finally` for later tests.
        val mp4 = mediaFiles.remove("mp4")
        try {
            app.tap("视频专题").waitFor("一起看全部课程").tap("一起看全部课程").waitFor("第3课").tap("01  数学看课")
        } finally {
            mediaFiles.put("mp4", mp4)
        }
        assertTrue(app.shows("知道了") && app.shows("内容制作中"))
        // No player activity was started for the unmade episode.
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun `audio plays with its notification, skips, seeks, sleeps and stops`() {
        val token = signIn("13900001231")
        // Redeeming the general code unlocks general audio, so the playlist can move past lesson
        // 1.
        success<RedeemReceipt> { ProductionApi.redeem(token, RedeemCode("GNRL-8DVF", "media-jobs-audio"), it) }
        // Every source the device player opens reports 400,000 ms, so the track ends at 401 s in
        // the last step.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400_000, 0) }
        val app = AppDriver().waitFor("音频专题").tap("通识").tap("音频专题").waitFor("03  综合听课")
        val list = app.texts()
        assertTrue(list.indexOf("一起听全部课程") < list.indexOfFirst { it.startsWith("01  ") })

        assertTrue(listOf("后退15秒", "前进15秒", "定时关闭").all(app::inWindow))
        app.tap("01  综合听课")
        // Polls the engine snapshot until it reports the given slug as playing.
        val playing = { slug: String -> eventually { AudioPlaybackEngine.snapshot().takeIf { it.playing && it.slug == slug } } }
        playing("general-audio-01-1")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // The intent the app started is fed to a service built by Robolectric, so its foreground
        // notification can be read.
        val service = Robolectric.buildService(AudioPlaybackService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("综合听课 第1课", notification.extras.getString(Notification.EXTRA_TITLE))
        // Presses a notification button (0 previous, 4 next), then the episode [slug] plays.
        val skip = { action: Int, slug: String ->
            service.withIntent(shadowOf(notification.actions[action].actionIntent).savedIntent).startCommand(0, 2)
            app.advance(600)
            playing(slug)
        }

        app.tapOn("前进15秒").advance(600)
        assertTrue(app.shows("0:15 / 5:40"))
        app.tapOn("暂停").advance(600)
        assertFalse(AudioPlaybackEngine.snapshot().playing)
        // Paused, the big button shows the play art.
        assertTrue("asset://ui/player/play.png" in app.images())
        app.tapOn("继续播放")
        // Previous on the first episode has nothing before it; next and previous step through the playlist.
        skip(0, "general-audio-01-1")
        skip(4, "general-audio-01-2")
        assertTrue(app.advance(600).shows("继续听"))
        skip(0, "general-audio-01-1")
        skip(4, "general-audio-01-2")

        // The sleep button shows its "on" art while the minute timer runs.
        assertTrue(StarPlanetArt.sleepOn in app.tapOn("定时关闭").tap("5 分钟").images())
        // Five minutes plus a one-second margin lets the sleep timer fire and stop playback.
        app.advance(5 * 60_000 + 1_000)
        assertFalse(AudioPlaybackEngine.snapshot().playing)
        app.tapOn("继续播放").advance(110_000)
        assertTrue(app.shows("已听完"))
        app.back()
        // Leaving the player clears the engine's slug and the service stops itself.
        assertNull(AudioPlaybackEngine.snapshot().slug)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Autoplay stops before a locked lesson: math audio is not redeemed.
        app.tap("数学").tap("音频专题").waitFor("03  数学听课").tap("01  数学听课")
        playing("math-audio-01-1")
        // Past the 400,000 ms duration the track ends; the next math lesson is locked, so the app
        // shows finished instead of opening redeem.
        assertTrue(app.advance(401_000).shows("已听完") && !app.shows("兑换课程"))
    }

    @Test
    fun `a pending playback hand-off resumes on home once signed in`() {
        // The resume store needs the application before any save or claim.
        ProductionPlaybackResumeApi.install(RuntimeEnvironment.getApplication())
        ProductionPlaybackResumeApi.save(PendingPlayback("general-video-01-2", 30_000))
        // A position past the episode's end is refused and leaves the earlier hand-off in place.
        assertTrue(runCatching { ProductionPlaybackResumeApi.save(PendingPlayback("general-video-01-2", 461_000)) }.isFailure)
        signIn("13900001241")
        val app = AppDriver().waitFor("视频专题")
        // After sign-in, home claims the hand-off and starts the player without any tap.
        val player = eventually { shadowOf(app.activity).nextStartedActivity }
        assertEquals("general-video-01-2", player.getStringExtra("episode_slug"))
        assertEquals(30_000, player.getIntExtra("initial_position_millis", 0))
        // Claiming consumes the hand-off, so nothing is left for a second claim.
        assertNull(ProductionPlaybackResumeApi.claim())
    }

    /** Lets [millis] of the app's clock pass (players, timers, the screen's polling). */
    private fun AppDriver.advance(millis: Long): AppDriver {
        // idleFor moves the looper's clock forward so delayed posts run; idle() then lets the
        // screen settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        return idle()
    }
}
