/*
 * Models remote playback of one episode as an immutable state machine in which each transition
 * returns a new session. A session starts in Authorizing and moves to Ready once a signed HTTPS
 * URL and its expiry arrive. From there it moves through playing, pausing and seeking, with
 * positions clamped to the episode duration. Each transition sets action, the next step the caller
 * must carry out, and most of them drop url. Only one renewal of authorization is allowed; a
 * second need for one ends in Failed until retry starts afresh.
 */
package com.beldevia.kidclass.media

import com.beldevia.kidclass.production.ApiFailureKind

class RemotePlaybackSession private constructor(
    val episodeSlug: String,
    private val durationMillis: Int,
    val branch: RemotePlaybackBranch,
    val positionMillis: Int,
    val expiresAtEpochSeconds: Long?,
    val url: String?,
    val canRenew: Boolean,
    val action: RemotePlaybackAction,
) {
    fun authorized(url: String, expiresAtEpochSeconds: Long): RemotePlaybackSession {
        // Only the URL scheme and a positive expiry are checked, not the current branch.
        require(url.startsWith("https://") && expiresAtEpochSeconds > 0L) { "remote authorization differs" }
        return copy(
            branch = RemotePlaybackBranch.Ready,
            expiresAtEpochSeconds = expiresAtEpochSeconds,
            url = url,
            action = RemotePlaybackAction.Prepare(positionMillis),
        )
    }

    fun playing(positionMillis: Int): RemotePlaybackSession =
        copy(branch = RemotePlaybackBranch.Playing, positionMillis = bounded(positionMillis), action = RemotePlaybackAction.None)

    fun paused(positionMillis: Int): RemotePlaybackSession {
        val bounded = bounded(positionMillis)
        return copy(branch = RemotePlaybackBranch.Paused, positionMillis = bounded, url = null, action = RemotePlaybackAction.Pause(bounded))
    }

    fun authorizationRequiredAfterPause(positionMillis: Int): RemotePlaybackSession {
        // canRenew is left as it was, so this re-authorization does not use up the single renewal.
        require(branch == RemotePlaybackBranch.Authorizing || branch == RemotePlaybackBranch.Ready) { "remote authorization pause transition differs" }
        val bounded = bounded(positionMillis)
        return copy(
            branch = RemotePlaybackBranch.Authorizing,
            positionMillis = bounded,
            expiresAtEpochSeconds = null,
            url = null,
            action = RemotePlaybackAction.Authorize(episodeSlug, bounded),
        )
    }

    /**
     * Near expiry, resuming turns into a renewal, so the caller gets Authorize instead of Play.
     */
    fun resume(nowEpochSeconds: Long): RemotePlaybackSession =
        if (isNearExpiry(nowEpochSeconds)) renew() else copy(branch = RemotePlaybackBranch.Playing, url = null, action = RemotePlaybackAction.Play(positionMillis))

    fun seek(positionMillis: Int, nowEpochSeconds: Long): RemotePlaybackSession {
        // Renewing from the seeked copy makes the Authorize action carry the new position.
        val seeked = copy(positionMillis = bounded(positionMillis))
        return if (seeked.isNearExpiry(nowEpochSeconds)) seeked.renew() else seeked.copy(url = null, action = RemotePlaybackAction.Seek(seeked.positionMillis))
    }

    fun onAuthorizationNearExpiry(nowEpochSeconds: Long): RemotePlaybackSession =
        if (isNearExpiry(nowEpochSeconds)) renew() else copy(action = RemotePlaybackAction.None)

    /**
     * Always goes through renew, so an error yields Authorize if a renewal is left and Failed
     * otherwise.
     */
    fun onPlaybackError(positionMillis: Int): RemotePlaybackSession =
        copy(positionMillis = bounded(positionMillis), url = null).renew()

    /**
     * Every failure kind ends in the same Failed state with renewal disabled.
     */
    fun onAuthorizationFailure(kind: ApiFailureKind): RemotePlaybackSession =
        copy(branch = RemotePlaybackBranch.Failed, url = null, canRenew = false, action = RemotePlaybackAction.None)

    fun destroyed(): RemotePlaybackSession =
        copy(branch = RemotePlaybackBranch.Destroyed, url = null, canRenew = false, action = RemotePlaybackAction.None)

    fun retry(): RemotePlaybackSession =
        start(episodeSlug, durationMillis, positionMillis)

    /**
     * The first call clears canRenew and asks for Authorize; any later call leads to Failed.
     */
    private fun renew(): RemotePlaybackSession =
        if (!canRenew) copy(branch = RemotePlaybackBranch.Failed, url = null, action = RemotePlaybackAction.None)
        else copy(branch = RemotePlaybackBranch.Authorizing, url = null, canRenew = false, action = RemotePlaybackAction.Authorize(episodeSlug, positionMillis))

    /**
     * With expiry 1000 and now 880 the gap is 120, inside the 120-second window, so renewal is
     * due; a missing expiry always counts as due.
     */
    private fun isNearExpiry(nowEpochSeconds: Long): Boolean =
        expiresAtEpochSeconds == null || expiresAtEpochSeconds - nowEpochSeconds <= RENEWAL_WINDOW_SECONDS

    /**
     * With a 60000 ms duration, 75000 becomes 60000 and -5 becomes 0.
     */
    private fun bounded(value: Int): Int = value.coerceIn(0, durationMillis)

    /**
     * Slug and duration stay fixed through every transition; only these six fields change.
     */
    private fun copy(
        branch: RemotePlaybackBranch = this.branch,
        positionMillis: Int = this.positionMillis,
        expiresAtEpochSeconds: Long? = this.expiresAtEpochSeconds,
        url: String? = this.url,
        canRenew: Boolean = this.canRenew,
        action: RemotePlaybackAction = this.action,
    ) = RemotePlaybackSession(episodeSlug, durationMillis, branch, positionMillis, expiresAtEpochSeconds, url, canRenew, action)

    /**
     * Shows only whether a URL is present, keeping the signed URL out of string output.
     */
    override fun toString(): String = "RemotePlaybackSession(episodeSlug=$episodeSlug, branch=$branch, positionMillis=$positionMillis, authorized=${url != null}, canRenew=$canRenew, action=$action)"

    companion object {
        private const val RENEWAL_WINDOW_SECONDS = 120L

        fun start(
            episodeSlug: String,
            durationMillis: Int,
            initialPositionMillis: Int = 0,
        ): RemotePlaybackSession {
            // An empty slug or a duration of zero or less is rejected.
            require(episodeSlug.isNotEmpty() && durationMillis > 0) { "remote playback identity differs" }
            val position = initialPositionMillis.coerceIn(0, durationMillis)
            return RemotePlaybackSession(
                episodeSlug = episodeSlug,
                durationMillis = durationMillis,
                branch = RemotePlaybackBranch.Authorizing,
                positionMillis = position,
                expiresAtEpochSeconds = null,
                url = null,
                canRenew = true,
                action = RemotePlaybackAction.Authorize(
                    episodeSlug = episodeSlug,
                    positionMillis = position,
                ),
            )
        }
    }
}
