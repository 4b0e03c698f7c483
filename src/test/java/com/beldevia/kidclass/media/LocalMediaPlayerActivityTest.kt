/*
 * Robolectric tests drive LocalMediaPlayerActivity after it has been opened the way the root page
 * opens it. route builds page data from the catalog of the in-test server, passes it to
 * BeldeviaRouterAdapter.openPage, and takes back the intent that was started; launch then builds
 * the activity from that intent. setUp swaps real media for shadow players, collects each one in
 * players, and signs in when no token is held. The activity's network work runs on real threads,
 * so the tests advance through awaitUntil, idleFor and click, which run the main looper by hand.
 */
package com.beldevia.kidclass.media

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.beldevia.kidclass.app.EXPERIENCE_CONTENT_VERSION
import com.beldevia.kidclass.app.LOCAL_MEDIA_ROUTE_NAME
import com.beldevia.kidclass.kuikly.adapter.BeldeviaRouterAdapter
import com.beldevia.kidclass.production.ApiResult
import com.beldevia.kidclass.production.LearningProgressItem
import com.beldevia.kidclass.production.PendingPlayback
import com.beldevia.kidclass.production.PlaybackResumeMemory
import com.beldevia.kidclass.production.ProductionApi
import com.beldevia.kidclass.production.ProductionAuthApi
import com.beldevia.kidclass.production.ProductionPlaybackResumeApi
import com.beldevia.kidclass.production.await
import com.beldevia.kidclass.production.server
import com.beldevia.kidclass.production.signIn
import java.time.Duration
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State

@RunWith(RobolectricTestRunner::class)
class LocalMediaPlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        // Robolectric's MediaPlayer is a shadow: every data source prepares at once as ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        // Every MediaPlayer the activity creates is collected here. This lets players.single()
        // assert that exactly one player exists and lets players.isEmpty() assert that none was
        // made. JUnit builds a new test instance per test, so the list starts empty each time.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // The number is "139" followed by eight zero-padded random digits, so a draw of 42 gives
        // "13900000042". Sign-in happens only when no access token is held, so a session left by
        // an earlier test is reused.
        if (ProductionAuthApi.accessTokenOrNull() == null) signIn("139%08d".format(Random.nextInt(100_000_000)))
    }

    @Test
    fun pauseResumeAndSeek() {
        val player = open("chinese-video-01-1").get()
        awaitPlaying()
        val media = shadowOf(players.single())
        player.click("暂停")
        assertEquals(State.PAUSED, media.state)
        // The position is read while paused, so the 15-second jump can be checked exactly. The
        // ten-minute shadow media leaves room past the jump.
        val paused = players.single().currentPosition
        player.click("前进 15 秒")
        assertEquals(paused + 15_000, players.single().currentPosition)
        player.click("播放")
        assertEquals(State.STARTED, media.state)
    }

    @Test
    fun nextAndPreviousFollowEpisodeIds() {
        // Episode 3 is given a remembered position before episode 2 is opened, so the next-episode
        // intent should carry 42_000 as its starting point.
        PlaybackResumeMemory.remember("chinese-video-01-3", 42_000, 480_000)
        val player = open("chinese-video-01-2").get()
        player.click("下一集")
        val next = shadowOf(app).nextStartedActivity
        assertEquals("chinese-video-01-3", next.getStringExtra("episode_slug"))
        assertEquals(42_000, next.getIntExtra("initial_position_millis", -1))
        // The episode_ids text travels unchanged from page to page, so next and previous keep
        // working after a hop.
        assertEquals(player.intent.getStringExtra("episode_ids"), next.getStringExtra("episode_ids"))
        assertTrue(player.isFinishing)
        // The activity is already finishing, but its views still take the click. The previous
        // episode of 01-2 is 01-1.
        player.click("上一集")
        assertEquals("chinese-video-01-1", shadowOf(app).nextStartedActivity.getStringExtra("episode_slug"))
    }

    @Test
    fun leavingRemembersThePositionAndReportsProgress() {
        val controller = open("chinese-video-01-1")
        awaitPlaying()
        // Play on until the server has a checkpoint, then a little more.
        awaitUntil { idleFor(1); progressOf("chinese-video-01-1") != null }
        idleFor(5)
        // pause() drives onPause. The position is then read from the player and compared with the
        // one remembered locally.
        controller.pause()
        val position = players.single().currentPosition
        assertEquals(position, PlaybackResumeMemory.recall("chinese-video-01-1"))
        // The local memory is written at pause, but the server report comes later from a network
        // thread, so it is polled until the reported resume position is above zero.
        awaitUntil { (progressOf("chinese-video-01-1")?.resumePositionMs ?: 0) > 0 }
    }

    @Test
    fun refusedAuthorizationShowsTheFailureText() {
        // Not a free preview, and nothing is redeemed.
        val player = open("chinese-video-01-2").get()
        awaitUntil { player.shows("播放失败，请稍后再试") }
        // A refused authorization never creates a MediaPlayer.
        assertTrue(players.isEmpty())
    }

    @Test
    fun signedOutHandsThePositionToTheRootPage() {
        // The intent is built while the session is still valid, and the session is dropped only
        // afterwards. The activity therefore starts signed out with a valid intent, finishes, and
        // leaves the slug and the 30_000 ms position for the root page to claim.
        val intent = route("chinese-video-01-1", 30_000)
        ProductionAuthApi.invalidateLocalSession()
        val player = launch(intent).get()
        assertTrue(player.isFinishing)
        assertEquals(PendingPlayback("chinese-video-01-1", 30_000), ProductionPlaybackResumeApi.claim())
    }

    /** Opens the player the way the root page does: its page data through the Kuikly router adapter. */
    private fun open(slug: String, position: Int = 0) = launch(route(slug, position))

    private fun route(slug: String, position: Int): Intent {
        val ids = JSONObject()
        // Each episode slug of chinese-video-01 maps to its id. The map is then serialised to
        // text, because the page data carries episode_ids as a string.
        server.catalog.seriesBySlug.getValue("chinese-video-01").episodes.forEach { ids.put(it.slug, it.id) }
        val pageData = JSONObject()
            .put("episode_slug", slug)
            .put("content_version", EXPERIENCE_CONTENT_VERSION)
            .put("initial_position_millis", position)
            .put("episode_ids", ids.toString())
        // openPage starts an activity instead of returning one. nextStartedActivity takes that
        // intent from the shadow application, so the test can launch the activity itself.
        BeldeviaRouterAdapter.openPage(app, LOCAL_MEDIA_ROUTE_NAME, pageData)
        return shadowOf(app).nextStartedActivity
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist before any
     * click.
     */
    private fun launch(intent: Intent): ActivityController<LocalMediaPlayerActivity> =
        Robolectric.buildActivity(LocalMediaPlayerActivity::class.java, intent).setup()

    private fun awaitPlaying() = awaitUntil { players.isNotEmpty() && shadowOf(players.single()).state == State.STARTED }

    private fun progressOf(slug: String): LearningProgressItem? {
        val result = await<ApiResult<List<LearningProgressItem>>> { ProductionApi.loadLearningProgress(ProductionAuthApi.accessTokenOrNull()!!, it) }
        return (result as ApiResult.Success).value.find { it.episodeSlug == slug }
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the main looper until [done]; the network work runs on real threads meanwhile. */
    private fun awaitUntil(done: () -> Boolean) {
        // The deadline is ten seconds of wall time. Each pass runs the posted main-looper work,
        // tests the condition, and sleeps 10 ms so the background threads can progress.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun LocalMediaPlayerActivity.click(label: String) {
        // The search is depth-first from the decor view and takes the first TextView whose text
        // equals the label exactly. The looper is then idled so the work posted by the click runs
        // before the next assertion.
        views(window.decorView).first { it is TextView && it.text == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * isShown excludes views that are hidden themselves or sit under a hidden parent.
     */
    private fun LocalMediaPlayerActivity.shows(text: String) =
        views(window.decorView).any { it is TextView && it.text == text && it.isShown }

    /**
     * The view tree is flattened in pre-order: each view comes before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
