package com.beldevia.kidclass.production

/**
 * Reports playback progress for a single episode. Only one report is in
 * flight at a time; positions observed meanwhile are drained after the
 * acknowledgement arrives.
 */
class LearningProgressReporter(private val episodeId: String, private val durationMillis: Int) {

    private var session: ProgressSession? = null
    private var released = false
    private var inFlight = false
    private var resolving = false

    /** A live position observation. */
    fun heartbeat(positionMillis: Int) {
        lastPositionMillis = positionMillis
        pump { it.nextHeartbeat(positionMillis) }
    }

    /** A seek to a new position. */
    fun seek(positionMillis: Int) {
        lastPositionMillis = positionMillis
        pump { it.nextSeek(positionMillis) }
    }

    /** The player's natural end-of-episode callback. */
    fun ended(positionMillis: Int) {
        lastPositionMillis = positionMillis
        pump { it.nextEnded(positionMillis) }
    }

    /** Stops all further reporting. */
    fun release() {
        released = true
        session = null
    }

    private var lastPositionMillis = 0

    private fun pump(next: (ProgressSession) -> ProgressReport?) {
        // A zero or negative duration turns reporting off entirely.
        if (released || durationMillis <= 0) return
        // Without a live access token nothing is resolved or reported.
        val token = ProductionAuthApi.accessTokenOrNull() ?: return
        val existing = session
        if (existing == null) {
            // Never report before the owning child profile's identity is
            // resolved.
            ensureSession(token)
            // The observation that triggers resolution is never reported; reporting starts with
            // the next call after the session exists.
            return
        }
        // This call's report is dropped, but lastPositionMillis already holds its position for the
        // drain after the ack.
        if (inFlight) return // the latest position is drained after the ack
        val report = next(existing) ?: return
        send(existing, token, report)
    }

    private fun send(active: ProgressSession, token: String, report: ProgressReport) {
        inFlight = true
        ProductionProgressApi.report(token, report) { ack ->
            inFlight = false
            // inFlight is cleared first, so a released reporter leaves no request marked pending.
            if (released) return@report
            active.onAck(ack)
            // Drain anything that became reportable while the request was in
            // flight.
            val deferred = active.nextDeferred(lastPositionMillis) ?: return@report
            // Without a live token the drain stops until the next heartbeat, seek or end.
            val freshToken = ProductionAuthApi.accessTokenOrNull() ?: return@report
            send(active, freshToken, deferred)
        }
    }

    private fun ensureSession(token: String) {
        if (resolving) return
        resolving = true
        ProductionProgressApi.resolveChildProfileId(token) { childProfileId ->
            resolving = false
            if (released) return@resolveChildProfileId
            // A null id leaves the session unset, so the next call retries resolution.
            if (childProfileId == null) return@resolveChildProfileId
            session = ProgressSession(childProfileId, episodeId, durationMillis)
        }
    }
}
