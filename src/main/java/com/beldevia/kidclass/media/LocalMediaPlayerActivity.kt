/*
 * Plays one remote lesson from the manifest in a MediaPlayer drawn on a SurfaceView, with a
 * control deck built in code. onCreate reads the intent extras, works out the neighbour episodes,
 * builds the views and starts a session; onResume then runs its Authorize action. Authorization
 * flows from authorize (token and API call) to verify (preflight off the main thread) to prepare
 * (MediaPlayer.prepareAsync). Each step hands a new session to advance, which stores it, renders,
 * then runs its action. authorizationGeneration, lifecycleActive and the callback guard together
 * drop any answer that arrives after a newer authorization, a pause or a player release.
 */
package com.beldevia.kidclass.media

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.beldevia.kidclass.R
import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.ApiResult
import com.beldevia.kidclass.production.LearningProgressReporter
import com.beldevia.kidclass.production.PendingPlayback
import com.beldevia.kidclass.production.PlaybackAuthorization
import com.beldevia.kidclass.production.PlaybackHistoryMemory
import com.beldevia.kidclass.production.PlaybackResumeMemory
import com.beldevia.kidclass.production.ProductionApi
import com.beldevia.kidclass.production.ProductionAuthApi
import com.beldevia.kidclass.production.ProductionPlaybackResumeApi
import com.beldevia.kidclass.production.RemoteMediaManifest
import com.beldevia.kidclass.production.executeProductionWork
import com.beldevia.kidclass.production.postToProductionMain
import java.net.Proxy
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Palette key used when the manifest subject has no entry of its own.
 */
private const val PLAYER_FALLBACK_SUBJECT = "general"

/**
 * Each entry holds base, deep and light shades. The general entry sits under
 * PLAYER_FALLBACK_SUBJECT, so a fallback lookup always finds a palette. The 0xFF literals exceed
 * Int range, so toInt() turns them into signed ARGB ints.
 */
private val PLAYER_PALETTES = mapOf(
    "chinese" to PlayerPalette(0xFFFF6466.toInt(), 0xFFE85152.toInt(), 0xFFFF7678.toInt()),
    "math" to PlayerPalette(0xFFFFB924.toInt(), 0xFFFF7E32.toInt(), 0xFFFFCB4B.toInt()),
    "english" to PlayerPalette(0xFFB35DF3.toInt(), 0xFF9B43DE.toInt(), 0xFFC77CFF.toInt()),
    "science" to PlayerPalette(0xFF5676FF.toInt(), 0xFF4952F9.toInt(), 0xFF748EFF.toInt()),
    PLAYER_FALLBACK_SUBJECT to PlayerPalette(0xFF4DC85A.toInt(), 0xFF2CAE37.toInt(), 0xFF6CD277.toInt())
)
private val PLAYER_PAGE = 0xFFFFFEFA.toInt()
private val PLAYER_INK = 0xFF343434.toInt()
private val PLAYER_STAGE_INK = 0xFF000000.toInt()
private val PLAYER_DECK = Color.rgb(30, 38, 48)
/**
 * An alpha of 238 out of 255 makes the scrim nearly opaque.
 */
private val PLAYER_DECK_SCRIM = Color.argb(238, 20, 26, 34)
private val PLAYER_DECK_TEXT = Color.argb(224, 255, 255, 255)
/**
 * Alpha 150 of 255 for disabled deck buttons, against 224 for enabled ones.
 */
private val PLAYER_DECK_MUTED = Color.argb(150, 255, 255, 255)
/**
 * Background of the progress track, drawn faintly at alpha 58 of 255.
 */
private val PLAYER_DECK_TRACK = Color.argb(58, 255, 255, 255)

/**
 * The player screen for remote lessons, opened by the Kuikly router with the extras
 * `episode_slug`, `content_version`, `initial_position_millis` and `episode_ids`. Every step
 * goes through [RemotePlaybackSession]: authorize the episode, preflight the signed URL, then
 * prepare and play it in a MediaPlayer drawn on a SurfaceView.
 */
class LocalMediaPlayerActivity : Activity() {

    // Key into the manifest, resume memory and playback history, set once in onCreate.
    private lateinit var slug: String
    // Whole milliseconds from the manifest's seconds (e.g. 420 s gives 420 000 ms); layout also
    // uses it as the track's max, so it is set before setContentView.
    private var durationMillis = 0
    // Null when the episode has no listed neighbour with remote media; layout reads previous and
    // next to enable or disable the buttons, so both are set before it runs.
    private var previous: String? = null
    private var next: String? = null
    // Replaced, never mutated, by each transition; assigned in onCreate before render, onResume or
    // the tick can read it.
    private lateinit var session: RemotePlaybackSession
    // Null when episode_ids has no id for this slug; every use is null-safe, so such an episode
    // plays without progress reports.
    private var reporter: LearningProgressReporter? = null
    // At most one player exists, because prepare releases the old one before creating another.
    private var player: MediaPlayer? = null
    // Tracks the SurfaceHolder lifetime, so a player prepared before the surface exists still gets
    // a display once surfaceCreated fires.
    private var surface: SurfaceHolder? = null
    // Armed with a token in prepare and disarmed in releasePlayer, so callbacks from a released
    // player fail the current() check.
    private val guard = PlayerCallbackGuard()
    /** Bumped for every authorization, so answers to an earlier one are dropped. */
    private var authorizationGeneration = 0L
    // True only between onResume and onPause; asynchronous answers are ignored while it is false.
    private var lifecycleActive = false
    // String shown while the branch is Failed; advance overwrites it with the message for the
    // failure that just happened.
    private var failure = R.string.media_playback_failed
    // The factory is bound to this activity so that it can call openHttpsPreflightConnection.
    private val preflight = RemoteMediaPreflight(AcceptedPreflightConnectionFactory(this))
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var status: TextView
    private lateinit var toggle: Button
    private lateinit var track: ProgressBar

    /** While playing, once a second: feeds the progress reporter and renews a URL near expiry. */
    private val tick = object : Runnable {
        override fun run() {
            // Outside Playing the tick does nothing but keep itself scheduled.
            if (session.branch == RemotePlaybackBranch.Playing) {
                val position = position()
                reporter?.heartbeat(position)
                advance(session.playing(position).onAuthorizationNearExpiry(nowEpochSeconds()))
            }
            // Reposts itself whatever the branch, so the loop runs until onPause removes it.
            handler.postDelayed(this, TICK_MILLIS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The router only opens manifest episodes.
        slug = intent.getStringExtra("episode_slug").orEmpty()
        // getValue throws if the slug is not a manifest key.
        val entry = RemoteMediaManifest.bySlug.getValue(slug)
        // Int milliseconds; e.g. a 600-second lesson gives 600 000.
        durationMillis = entry.durationSeconds * 1_000
        // episode_ids lists the series in order (slug -> episode id); previous and next are the
        // neighbours that have remote media.
        val ids = JSONObject(intent.getStringExtra("episode_ids") ?: "{}")
        // Only slugs in the manifest count as neighbours; with keys a, b, c and b missing from the
        // manifest, a and c become neighbours of each other.
        val order = ids.keys().asSequence().filter(RemoteMediaManifest.bySlug::containsKey).toList()
        // indexOf returns -1 when this slug is not among the keys, so both neighbours stay null.
        val index = order.indexOf(slug)
        if (index >= 0) {
            // getOrNull returns null past either end, so the first episode has no previous and the
            // last has no next.
            previous = order.getOrNull(index - 1)
            next = order.getOrNull(index + 1)
        }
        // optString returns an empty string for a missing key, and ifEmpty turns that into null,
        // so no reporter is created.
        reporter = ids.optString(slug).ifEmpty { null }?.let { LearningProgressReporter(it, durationMillis) }
        // A subject without its own palette falls back to the general one.
        val palette = PLAYER_PALETTES[entry.subjectSlug] ?: PLAYER_PALETTES.getValue(PLAYER_FALLBACK_SUBJECT)
        setContentView(layout(entry.title, palette))
        // A missing start position defaults to 0, the beginning of the lesson.
        session = RemotePlaybackSession.start(slug, durationMillis, intent.getIntExtra("initial_position_millis", 0))
        // Runs after both the views and the session exist, because render reads both.
        render()
    }

    override fun onResume() {
        super.onResume()
        lifecycleActive = true
        // A new session, or one released by onPause before it played, authorizes here.
        if (session.branch == RemotePlaybackBranch.Authorizing) run(session.action)
        handler.post(tick)
    }

    override fun onPause() {
        // Cleared first so that authorization or player callbacks landing during teardown are
        // dropped.
        lifecycleActive = false
        handler.removeCallbacks(tick)
        // Read before any release, because position() falls back to the session's value once the
        // player is gone.
        val position = position()
        when (pauseDisposition()) {
            // advance runs whatever action the paused session carries on the kept player.
            PreparedRemotePauseDisposition.RetainPausedPlayer -> advance(session.paused(position))
            PreparedRemotePauseDisposition.ReleaseForAuthorization -> {
                releasePlayer()
                // The Authorize action waits for onResume.
                session = session.authorizationRequiredAfterPause(position)
                render()
            }
            // The session stays in its terminal branch; only the player is freed.
            PreparedRemotePauseDisposition.ReleaseTerminalPlayer -> releasePlayer()
        }
        // Leaving keeps the resume position and reports it to the server.
        PlaybackResumeMemory.remember(slug, position, durationMillis)
        PlaybackResumeMemory.flush()
        reporter?.heartbeat(position)
        super.onPause()
    }

    override fun onDestroy() {
        // The player is released before the session is marked destroyed; a later onPause then maps
        // Destroyed to a plain release.
        releasePlayer()
        reporter?.release()
        session = session.destroyed()
        super.onDestroy()
    }

    /**
     * Builds the HTTPS connection that [AcceptedPreflightConnectionFactory] hands to the preflight.
     */
    internal fun openHttpsPreflightConnection(url: String, proxy: Proxy): RemotePreflightConnection =
        HttpsRemotePreflightConnection(URL(url).openConnection(proxy) as HttpsURLConnection)

    /**
     * A player that already played is kept paused; one still authorizing or preparing is
     * released and authorized again on return; a failed or destroyed one is released.
     */
    private fun pauseDisposition(): PreparedRemotePauseDisposition = when (session.branch) {
        RemotePlaybackBranch.Playing, RemotePlaybackBranch.Paused -> PreparedRemotePauseDisposition.RetainPausedPlayer
        RemotePlaybackBranch.Authorizing, RemotePlaybackBranch.Ready -> PreparedRemotePauseDisposition.ReleaseForAuthorization
        RemotePlaybackBranch.Failed, RemotePlaybackBranch.Destroyed -> PreparedRemotePauseDisposition.ReleaseTerminalPlayer
    }

    // Single entry point for transitions: store the session, and on Failed record the message and
    // free the player; then update the views and finally start the session's next action.
    private fun advance(updated: RemotePlaybackSession, failure: Int = R.string.media_playback_failed) {
        session = updated
        if (updated.branch == RemotePlaybackBranch.Failed) {
            // The parameter shadows the field, hence the explicit this.
            this.failure = failure
            releasePlayer()
        }
        render()
        run(updated.action)
    }

    private fun run(action: RemotePlaybackAction) {
        // Prepare does nothing when the session has no URL; Play and Pause are ignored while no
        // player exists.
        when (action) {
            is RemotePlaybackAction.Authorize -> authorize(action.episodeSlug, action.positionMillis)
            is RemotePlaybackAction.Prepare -> prepare(session.url ?: return, action.positionMillis)
            is RemotePlaybackAction.Play -> player?.start()
            is RemotePlaybackAction.Pause -> player?.pause()
            is RemotePlaybackAction.Seek -> {
                player?.seekTo(action.positionMillis)
                // The reporter is told about the seek as well, so reported progress jumps together
                // with the player.
                reporter?.seek(action.positionMillis)
            }
            RemotePlaybackAction.None -> Unit
        }
    }

    private fun authorize(episodeSlug: String, positionMillis: Int) {
        // Raising the counter invalidates every answer still pending from earlier authorizations.
        val generation = ++authorizationGeneration
        val token = ProductionAuthApi.accessTokenOrNull()
        if (token == null) {
            // Signed out (the access token lives in memory only): hand the position to the root
            // page, which reopens the player once signed in again.
            ProductionPlaybackResumeApi.save(PendingPlayback(episodeSlug, positionMillis))
            // Leaves without touching the session; the pending playback saved above is how this
            // episode is picked up again.
            finish()
            return
        }
        // The callback keeps only the answer for the current generation while the activity is
        // active; success moves on to the preflight, and failure lets the session choose its
        // branch from the failure kind.
        ProductionApi.authorizePlayback(token, episodeSlug) { result ->
            if (generation != authorizationGeneration || !lifecycleActive) return@authorizePlayback
            when (result) {
                is ApiResult.Success -> verify(generation, result.value)
                is ApiResult.Failure -> advance(session.onAuthorizationFailure(result.kind))
            }
        }
    }

    /** The preflight does network I/O, so it runs off the main thread. */
    private fun verify(generation: Long, authorization: PlaybackAuthorization) {
        executeProductionWork {
            val reachable = preflight.check(authorization.url)
            postToProductionMain {
                // Rechecked after the thread hop, since a newer authorization or a pause may have
                // happened while the preflight ran.
                if (generation != authorizationGeneration || !lifecycleActive) return@postToProductionMain
                if (reachable) {
                    advance(session.authorized(authorization.url, authorization.expiresAtEpochSeconds))
                } else {
                    // An unreachable URL takes the same path as an unavailable API, but shows the
                    // verification message instead of the generic one.
                    advance(session.onAuthorizationFailure(ApiFailureKind.Unavailable), R.string.media_verification_failed)
                }
            }
        }
    }

    private fun prepare(url: String, positionMillis: Int) {
        // Frees and disarms any previous player before arming the new token.
        releasePlayer()
        // The token and the generation are captured now; current() fails once the guard is
        // disarmed, a new authorization starts or the activity pauses.
        val token = guard.arm(authorizationGeneration)
        val current = { guard.isCurrent(token, authorizationGeneration, lifecycleActive) }
        val created = MediaPlayer()
        player = created
        created.setDataSource(url)
        // Without a surface yet, the display is attached later by surfaceCreated.
        surface?.let(created::setDisplay)
        created.setOnPreparedListener {
            if (!current()) return@setOnPreparedListener
            // Seeks to the session's start position before starting, so a resumed lesson does not
            // restart from zero.
            created.seekTo(positionMillis)
            created.start()
            PlaybackHistoryMemory.rememberLast(slug)
            advance(session.playing(positionMillis))
        }
        created.setOnCompletionListener {
            if (!current()) return@setOnCompletionListener
            reporter?.ended(durationMillis)
            PlaybackHistoryMemory.markDone(slug)
            // Completion leaves the session paused at full length, e.g. 600 000 ms, which fills
            // the track.
            advance(session.paused(durationMillis))
        }
        created.setOnErrorListener { _, _, _ ->
            // One renewal at the failing position, then Failed.
            if (current()) advance(session.onPlaybackError(position()))
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        // Returns at once; the listeners above carry on once preparation ends.
        created.prepareAsync()
    }

    private fun releasePlayer() {
        // Disarming comes first so that no callback from this player passes current() after
        // release.
        guard.disarm()
        player?.release()
        player = null
    }

    /** The player's own position once it has played, else the session's. */
    private fun position(): Int {
        // Before Playing or Paused the player may still be preparing, so the session's position is
        // used.
        val playing = session.branch == RemotePlaybackBranch.Playing || session.branch == RemotePlaybackBranch.Paused
        return player?.takeIf { playing }?.currentPosition ?: session.positionMillis
    }

    private fun togglePlayback() {
        when (session.branch) {
            RemotePlaybackBranch.Playing -> advance(session.paused(position()))
            RemotePlaybackBranch.Paused -> advance(session.resume(nowEpochSeconds()))
            // Retry is reachable only from Failed; taps during Authorizing, Ready or Destroyed do
            // nothing.
            RemotePlaybackBranch.Failed -> advance(session.retry())
            else -> Unit
        }
    }

    private fun seekBy(deltaMillis: Int) {
        // Seeking only works once playback has begun, when position() reads the player.
        if (session.branch != RemotePlaybackBranch.Playing && session.branch != RemotePlaybackBranch.Paused) return
        // The target is the current position plus the delta, e.g. 40 000 − 15 000 = 25 000; the
        // session gets the current time along with it.
        advance(session.seek(position() + deltaMillis, nowEpochSeconds()))
    }

    /** Opens a neighbour episode with the same extras, at its remembered position. */
    private fun open(target: String) {
        // Intent(intent) copies every extra, including episode_ids, so the new screen works out
        // the same neighbours.
        startActivity(
            Intent(intent)
                .putExtra("episode_slug", target)
                .putExtra("initial_position_millis", PlaybackResumeMemory.recall(target))
        )
        // Finishing replaces this screen, so Back does not return to the old episode.
        finish()
    }

    private fun render() {
        status.text = when (session.branch) {
            RemotePlaybackBranch.Authorizing, RemotePlaybackBranch.Ready -> getString(R.string.media_buffering)
            RemotePlaybackBranch.Failed -> getString(failure)
            else -> ""
        }
        // The status overlay disappears whenever there is nothing to say, such as while playing or
        // paused.
        status.visibility = if (status.text.isEmpty()) View.GONE else View.VISIBLE
        toggle.text = getString(if (session.branch == RemotePlaybackBranch.Playing) R.string.media_pause else R.string.media_play)
        // Progress is in milliseconds, on the same scale as the track's max.
        track.progress = session.positionMillis
    }

    private fun layout(title: String, palette: PlayerPalette): View {
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(PLAYER_PAGE)
        }
        page.addView(TextView(this).apply {
            text = title
            textSize = 20f
            setTextColor(PLAYER_INK)
            setPadding(dp(16), dp(12), dp(16), dp(12))
        })
        val stage = FrameLayout(this).apply { setBackgroundColor(PLAYER_STAGE_INK) }
        stage.addView(SurfaceView(this).apply {
            // Keeps the surface field and the player's display in step with the holder's lifetime.
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    surface = holder
                    player?.setDisplay(holder)
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    surface = null
                    player?.setDisplay(null)
                }
            })
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        status = TextView(this).apply {
            setTextColor(PLAYER_DECK_TEXT)
            setBackgroundColor(PLAYER_DECK_SCRIM)
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        stage.addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Zero height with weight 1 lets the stage take all space left after the title, track and
        // deck.
        page.addView(stage, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        track = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Milliseconds as max, so positions map onto the bar without conversion.
            max = durationMillis
            progressTintList = ColorStateList.valueOf(palette.light)
            progressBackgroundTintList = ColorStateList.valueOf(PLAYER_DECK_TRACK)
            setBackgroundColor(PLAYER_DECK)
        }
        page.addView(track)
        val deck = LinearLayout(this).apply {
            setBackgroundColor(PLAYER_DECK)
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        // Deck order: back, previous, skip back, play/pause, skip forward, next.
        deck.addView(button(getString(R.string.media_back), palette.deep, true) { finish() }, deckSlot())
        deck.addView(button(getString(R.string.media_previous), palette.deep, previous != null) { previous?.let(::open) }, deckSlot())
        deck.addView(button("后退 15 秒", palette.deep, true) { seekBy(-SKIP_MILLIS) }, deckSlot())
        // Kept in a field so render can switch its label between play and pause.
        toggle = button(getString(R.string.media_play), palette.base, true) { togglePlayback() }
        deck.addView(toggle, deckSlot())
        deck.addView(button("前进 15 秒", palette.deep, true) { seekBy(SKIP_MILLIS) }, deckSlot())
        deck.addView(button(getString(R.string.media_next), palette.deep, next != null) { next?.let(::open) }, deckSlot())
        page.addView(deck)
        return page
    }

    /** A button without a neighbour to open is disabled and drawn muted. */
    private fun button(label: String, color: Int, enabled: Boolean, onClick: () -> Unit) = Button(this).apply {
        text = label
        isEnabled = enabled
        setTextColor(if (enabled) PLAYER_DECK_TEXT else PLAYER_DECK_MUTED)
        setBackgroundColor(color)
        setOnClickListener { onClick() }
    }

    // Zero width with weight 1 gives every deck button an equal share of the row.
    private fun deckSlot() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        setMargins(dp(4), 0, dp(4), 0)
    }

    // e.g. at density 2.75, dp(16) gives 44 pixels, truncated.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun nowEpochSeconds(): Long = System.currentTimeMillis() / 1_000

    private companion object {
        /**
         * Period of the progress and expiry tick.
         */
        const val TICK_MILLIS = 1_000L
        /**
         * 15 000 ms matches the "15 秒" labels, as in AudioPlaybackService.
         */
        const val SKIP_MILLIS = 15_000
    }
}
