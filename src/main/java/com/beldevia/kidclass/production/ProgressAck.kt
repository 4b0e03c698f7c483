/*
 * Outcome of one progress report: ProgressSession stops on Rejected and keeps its pending report
 * on Unavailable.
 */
package com.beldevia.kidclass.production

sealed interface ProgressAck {
    data class Accepted(
        val version: Int,
        val resumePositionMillis: Int,
        val completed: Boolean,
    ) : ProgressAck

    data object Rejected : ProgressAck
    data object Unavailable : ProgressAck
}
