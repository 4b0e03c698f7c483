package com.beldevia.kidclass.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder
import com.beldevia.kidclass.R
import com.beldevia.kidclass.app.StarPlanetTheme
import com.beldevia.kidclass.production.AudioPlaybackEngine
import com.beldevia.kidclass.production.AudioPlaybackSnapshot
import com.beldevia.kidclass.production.RemoteMediaManifest

/**
 * The foreground service for audio lessons. Playback itself is done by [AudioPlaybackEngine];
 * this service holds a MediaSession, raises a media-style notification, and forwards the
 * notification's buttons back to the engine.
 */
class AudioPlaybackService : Service() {

    private lateinit var session: MediaSession
    /** The slug whose metadata is currently published; re-published only when the track changes. */
    private var shownSlug: String? = null
    private var foreground = false

    override fun onCreate() {
        super.onCreate()
        // Publishing the instance lets the companion's mirror render engine snapshots directly
        // into this running service.
        instance = this
        ensureChannel()

        session = MediaSession(this, "beldevia-audio").apply {
            setCallback(callback)
            isActive = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification buttons reach the process through here. Act on the engine, then re-render
        // from its resulting snapshot below.
        when (intent?.action) {
            ACTION_TOGGLE -> AudioPlaybackEngine.toggle()
            ACTION_PREVIOUS -> AudioPlaybackEngine.requestSkip(-1)
            ACTION_NEXT -> AudioPlaybackEngine.requestSkip(1)
            ACTION_REWIND -> AudioPlaybackEngine.seekBy(-SKIP_MILLIS)
            ACTION_FORWARD -> AudioPlaybackEngine.seekBy(SKIP_MILLIS)
        }

        render(AudioPlaybackEngine.snapshot())
        // Not sticky: if the process kills the service, it is not recreated with a null intent;
        // the engine's next snapshot starts it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Clear the instance only if it still points here, so a newer instance that has already
        // replaced it is not lost.
        if (instance === this) instance = null
        session.isActive = false
        session.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private val callback = object : MediaSession.Callback() {
        // Play only resumes whatever track the engine holds.
        override fun onPlay() {
            // Guarded by the snapshot because toggle flips state, so a repeated play request must
            // not pause.
            if (!AudioPlaybackEngine.snapshot().playing) AudioPlaybackEngine.toggle()
        }

        override fun onPause() {
            if (AudioPlaybackEngine.snapshot().playing) AudioPlaybackEngine.toggle()
        }

        override fun onSkipToPrevious() = AudioPlaybackEngine.requestSkip(-1)
        override fun onSkipToNext() = AudioPlaybackEngine.requestSkip(1)
        override fun onRewind() = AudioPlaybackEngine.seekBy(-SKIP_MILLIS)
        override fun onFastForward() = AudioPlaybackEngine.seekBy(SKIP_MILLIS)
        // The engine seeks by Int milliseconds; clamping avoids a negative or overflowing value,
        // e.g. Long.MAX_VALUE becomes Int.MAX_VALUE.
        override fun onSeekTo(pos: Long) = AudioPlaybackEngine.seekTo(pos.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt())
        override fun onStop() = AudioPlaybackEngine.stop()
    }

    /**
     * Mirror the engine into the session and the notification, or tear down if nothing plays.
     */
    private fun render(snapshot: AudioPlaybackSnapshot) {
        val slug = snapshot.slug
        // No track or a failed track means there is nothing to show, so the service withdraws its
        // notification and stops.
        if (slug == null || snapshot.failed) {
            finish()
            return
        }

        val manifest = RemoteMediaManifest.bySlug[slug]
        val title = manifest?.title ?: "正在播放"
        val accent = manifest?.subjectSlug?.let { StarPlanetTheme.forSubjectOrNull(it)?.label }
        // The lesson number is the part after the last '-', so "xxx-3" gives 3. A non-numeric tail
        // gives null and is left out of the subtitle.
        val lesson = slug.substringAfterLast('-').toIntOrNull()
        // For example, a subject label and lesson 3 give "label · 第 3 课". With neither, the result
        // is empty and falls back to the app name.
        val subtitle = listOfNotNull(accent, lesson?.let { "第 $it 课" }).joinToString(" · ")
            .ifEmpty { getString(R.string.app_name) }

        if (shownSlug != slug) {
            shownSlug = slug
            session.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, snapshot.durationMillis.toLong())
                    .build()
            )
        }
        // Preparing reports as BUFFERING rather than as an ordinary pause.
        val state = when {
            // Preparing is checked first, so a snapshot that is both preparing and playing reports
            // BUFFERING.
            snapshot.preparing -> PlaybackState.STATE_BUFFERING
            snapshot.playing -> PlaybackState.STATE_PLAYING
            else -> PlaybackState.STATE_PAUSED
        }
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY or
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SKIP_TO_NEXT or
                        PlaybackState.ACTION_REWIND or PlaybackState.ACTION_FAST_FORWARD or
                        PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_STOP,
                )
                // Speed follows `playing` only, so a buffering track does not advance.
                .setState(state, snapshot.positionMillis.toLong(), if (snapshot.playing) 1f else 0f)
                .build()
        )

        val notification = buildNotification(snapshot, title, subtitle)
        // Only the first render calls startForeground; later renders replace the same notification
        // by ID.
        if (!foreground) promote(notification) else notificationManager().notify(NOTIFICATION_ID, notification)
    }

    /**
     * Stops the service. If it never reached the foreground, it is promoted first so that a
     * pending `startForegroundService` is satisfied before stopping.
     */
    private fun finish() {
        if (!foreground) promote(placeholderNotification())
        // Reset so that a render arriving before destruction promotes the service again instead of
        // only posting a notification.
        foreground = false
        @Suppress("DEPRECATION")
        stopForeground(STOP_FOREGROUND_REMOVE)
        notificationManager().cancel(NOTIFICATION_ID)
        stopSelf()
    }

    private fun promote(notification: Notification) {
        foreground = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the media-playback type is passed explicitly with the foreground start.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * A minimal notification used only to promote the service right before [finish] withdraws it.
     */
    private fun placeholderNotification(): Notification =
        @Suppress("DEPRECATION")
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(getString(R.string.app_name))
            .setOnlyAlertOnce(true)
            .build()

    private fun buildNotification(snapshot: AudioPlaybackSnapshot, title: String, subtitle: String): Notification {
        // Preparing counts as playing, so the button shows pause then too.
        val playing = snapshot.playing || snapshot.preparing
        val playPause = if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val playPauseLabel = getString(if (playing) R.string.media_pause else R.string.media_play)

        val builder = @Suppress("DEPRECATION")
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setContentIntent(launchIntent())
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            // Ongoing only while playing or preparing.
            .setOngoing(playing)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)

        // The request codes 1 to 5 keep the PendingIntents distinct. The compact view indexes
        // below follow the order the actions are added (previous 0, rewind 1, toggle 2, forward 3,
        // next 4), not these codes.
        builder.addAction(action(android.R.drawable.ic_media_previous, getString(R.string.media_previous), ACTION_PREVIOUS, 4))
        builder.addAction(action(android.R.drawable.ic_media_rew, "后退 15 秒", ACTION_REWIND, 1))
        builder.addAction(action(playPause, playPauseLabel, ACTION_TOGGLE, 2))
        builder.addAction(action(android.R.drawable.ic_media_ff, "前进 15 秒", ACTION_FORWARD, 3))
        builder.addAction(action(android.R.drawable.ic_media_next, getString(R.string.media_next), ACTION_NEXT, 5))

        // Compact view shows previous, play/pause and next.
        @Suppress("DEPRECATION")
        builder.setStyle(
            Notification.MediaStyle()
                .setMediaSession(session.sessionToken)
                .setShowActionsInCompactView(0, 2, 4)
        )
        return builder.build()
    }

    private fun action(icon: Int, label: String, action: String, requestCode: Int): Notification.Action {
        val intent = Intent(this, AudioPlaybackService::class.java).setAction(action)
        // Each button needs its own request code: PendingIntents are compared by code as well as
        // intent, and here they differ only by action.
        val pending = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Action.Builder(Icon.createWithResource(this, icon), label, pending).build()
    }

    private fun launchIntent(): PendingIntent? {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        // Request code 0 does not clash with the button intents, because activity and service
        // PendingIntents are distinct kinds.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Creates the low-importance playback channel if it does not exist yet.
     */
    private fun ensureChannel() {
        val manager = notificationManager()
        // An existing channel is left untouched; once created, its importance belongs to the user
        // and cannot be raised from code.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        @Suppress("DEPRECATION")
        NotificationChannel(CHANNEL_ID, "课程播放", NotificationManager.IMPORTANCE_LOW).apply {
            description = "正在播放的音频课程与播放控制"
            setShowBadge(false)
        }.let(manager::createNotificationChannel)
    }

    private fun notificationManager(): NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        private const val CHANNEL_ID = "audio-playback"
        /**
         * The placeholder and the media notification share this ID, so one always replaces the
         * other.
         */
        private const val NOTIFICATION_ID = 65
        /**
         * 15 000 ms matches the "15 秒" labels on the rewind and forward buttons.
         */
        private const val SKIP_MILLIS = 15_000
        private const val ACTION_TOGGLE = "com.beldevia.kidclass.audio.TOGGLE"
        private const val ACTION_PREVIOUS = "com.beldevia.kidclass.audio.PREVIOUS"
        private const val ACTION_NEXT = "com.beldevia.kidclass.audio.NEXT"
        private const val ACTION_REWIND = "com.beldevia.kidclass.audio.REWIND"
        private const val ACTION_FORWARD = "com.beldevia.kidclass.audio.FORWARD"

        /**
         * Written in onCreate and onDestroy and read in mirror. Volatile makes the latest write
         * visible to whichever thread runs the host hook.
         */
        @Volatile
        private var instance: AudioPlaybackService? = null

        /**
         * Installs the engine's host hook, which mirrors every engine snapshot into the service.
         */
        fun install(context: Context) {
            val appContext = context.applicationContext
            // The application context is used so the long-lived engine hook does not retain the
            // caller, such as an Activity.
            AudioPlaybackEngine.setHost { snapshot -> mirror(appContext, snapshot) }
        }

        private fun mirror(context: Context, snapshot: AudioPlaybackSnapshot) {
            // The field is read once so that the null check and the render use the same instance.
            val service = instance
            if (service != null) {
                service.render(snapshot)
                return
            }
            // Without a running service, only a playable track starts one.
            if (snapshot.slug == null || snapshot.failed) return

            // startForegroundService can throw, for example when the app is not allowed to start a
            // foreground service from the background.
            try {
                @Suppress("DEPRECATION")
                context.startForegroundService(Intent(context, AudioPlaybackService::class.java))
            } catch (_: Throwable) {
                // Best-effort: a failure to start the service is ignored.
            }
        }
    }
}
