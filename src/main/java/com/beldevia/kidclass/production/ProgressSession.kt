package com.beldevia.kidclass.production

/**
 * Tracks the checkpoints of one playback attempt with at most one report outstanding. Each server
 * response must be passed to onAck.
 */
class ProgressSession(
    val childProfileId: String,
    val episodeId: String,
    val durationMillis: Int,
    // One id for the whole attempt: minted once when the session is created and reused
    // for every checkpoint of it.
    private val playbackSessionId: String = newPlaybackSessionId(),
    private val newEventId: () -> String = { newProgressEventId() },
) {
    val isStopped: Boolean get() = stopped
    val isCompleted: Boolean get() = completed
    val hasPending: Boolean get() = pending != null

    // `sequence` advances only on an accepted checkpoint; `baseVersion` mirrors the
    // version in each ack. `pending` (report built, not yet acked) is re-sent unchanged.
    private var sequence = 0
    private var baseVersion = 0   // 0 before any ack
    private var lastAckedPositionMillis = 0
    private var ackedAny = false
    private var pending: ProgressReport? = null
    private var completed = false
    private var stopped = false
    // One-deep latch: a seek that arrives while a checkpoint is pending is owed and sent
    // once the pending checkpoint clears. Heartbeat ticks never set this.
    private var seekPending = false
    private var endedMillis: Int? = null

    fun nextHeartbeat(positionMillis: Int): ProgressReport? {
        pending?.let { return it }
        drain(positionMillis)?.let { return it }
        // Also guards coerceIn, which throws when its upper bound is below zero.
        if (stopped || completed || durationMillis <= 0) return null
        val position = positionMillis.coerceIn(0, durationMillis)
        // After an accept, the next heartbeat fires only once the playhead has advanced
        // another whole step past the last acked position.
        if (ackedAny && position - lastAckedPositionMillis < HEARTBEAT_STEP_MILLIS) return null
        return build("heartbeat", position)
    }

    fun nextSeek(positionMillis: Int): ProgressReport? {
        if (stopped || durationMillis <= 0) return null
        // A checkpoint is still unacked: re-send it and keep the seek owed so a later
        // drain sends a fresh one.
        pending?.let {
            seekPending = true
            return it
        }
        seekPending = false
        return build("seek", positionMillis.coerceIn(0, durationMillis))
    }

    fun nextEnded(positionMillis: Int): ProgressReport? {
        // Unlike nextSeek, this ignores the end once the server has reported completion.
        if (stopped || completed || durationMillis <= 0) return null
        val position = positionMillis.coerceIn(0, durationMillis)
        pending?.let {
            // Keep the finish owed and deliver it once the pending checkpoint clears.
            endedMillis = position
            return it
        }
        seekPending = false
        endedMillis = null
        return build("ended", position)
    }

    // Offers whatever checkpoint is pending or owed, without waiting for the next
    // heartbeat step.
    fun nextDeferred(positionMillis: Int): ProgressReport? {
        pending?.let { return it }
        return drain(positionMillis)
    }

    // Sends an owed end (dropping any owed seek) before an owed seek.
    private fun drain(positionMillis: Int): ProgressReport? {
        if (stopped || durationMillis <= 0) return null
        endedMillis?.let {
            endedMillis = null
            seekPending = false
            // Once the server has confirmed completion, the owed end adds nothing, so it is
            // dropped.
            return if (completed) null else build("ended", it)
        }
        if (seekPending) {
            seekPending = false
            return build("seek", positionMillis.coerceIn(0, durationMillis))
        }
        return null
    }

    private fun build(eventType: String, position: Int): ProgressReport {
        val report = ProgressReport(
            eventId = newEventId(),
            playbackSessionId = playbackSessionId,
            sequence = sequence,
            baseVersion = baseVersion,
            childProfileId = childProfileId,
            episodeId = episodeId,
            positionMillis = position,
            eventType = eventType,
        )
        pending = report
        return report
    }

    fun onAck(ack: ProgressAck) {
        when (ack) {
            is ProgressAck.Accepted -> {
                baseVersion = ack.version
                // Rejected and Unavailable leave the sequence unchanged.
                sequence += 1
                // The heartbeat step is measured from the position of the checkpoint that
                // just settled, not the live clock.
                pending?.let { lastAckedPositionMillis = it.positionMillis }
                ackedAny = true
                if (ack.completed) completed = true
                pending = null
            }
            ProgressAck.Rejected -> {
                // This is terminal: every later next* call returns null, and the unacked report is
                // discarded.
                stopped = true
                pending = null
            }
            // Transport loss: keep the pending checkpoint so it is re-sent unchanged.
            ProgressAck.Unavailable -> Unit
        }
    }
}
