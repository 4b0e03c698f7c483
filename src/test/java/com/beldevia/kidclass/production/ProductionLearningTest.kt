/*
 * Drives one child's listening through the progress API, then reads it back through learning
 * progress, weekly tasks and the summary, all with the same signed-in token. A second test checks
 * which child the progress API resolves after a different account signs in.
 */
package com.beldevia.kidclass.production

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Progress reports, learning progress and weekly tasks against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProductionLearningTest {
    @Test
    fun reportedProgressShowsInLearningProgressTasksAndTheSummary() {
        val token = signIn("13800000401")
        val child = profileOf(token).child.id
        val episode = success<SeriesDetail> { ProductionApi.loadSeries(token, "math-audio-01", it) }.sections[0].episodes[0]
        // The episode length in milliseconds, the unit the session and its acks use; 300 s gives
        // 300_000.
        val duration = episode.durationSeconds * 1000
        // No seek has happened, so a new session's first checkpoint is a heartbeat.
        assertEquals("heartbeat", ProgressSession(child, episode.id, duration).nextHeartbeat(0)?.eventType)
        val session = ProgressSession(child, episode.id, duration)
        // Forces the report non-null and feeds each ack back into the session, so the next report
        // is built on the previous acknowledgement.
        fun send(report: ProgressReport?) = await<ProgressAck> { ProductionProgressApi.report(token, report!!, it) }.also(session::onAck)
        // The seek report is acknowledged with 1, the position 60_000 and false. The end report
        // then gets 2, the full duration and true.
        assertEquals(ProgressAck.Accepted(1, 60_000, false), send(session.nextSeek(60_000)))
        assertEquals(ProgressAck.Accepted(2, duration, true), send(session.nextEnded(duration)))

        val progress = success<List<LearningProgressItem>> { ProductionApi.loadLearningProgress(token, it) }.single()
        // updatedAt is copied from the answer itself, so only the other fields are really
        // compared.
        assertEquals(LearningProgressItem(episode.slug, "math-audio-01", true, 0, duration, progress.updatedAt), progress)
        val tasks = success<CurrentTasks> { ProductionApi.loadTasks(token, "math", it) }
        assertEquals(listOf(1, 1, 0), tasks.items.map { it.currentValue })
        assertEquals(1, tasks.todayCompletedCount)
        // learningMinutes uses integer division, so 150_000 ms gives 2.
        assertEquals(
            LearningSummary(pointsBalance = 10, startedEpisodes = 1, completedEpisodes = 1, learningMinutes = duration / 60_000, activeEntitlementCount = 0),
            success<LearningSummary> { ProductionApi.loadLearningSummary(token, it) },
        )
    }

    @Test
    fun progressAfterAnotherAccountSignsInGoesToTheNewChild() {
        // The first account's profile load caches its child id, and the second sign-in must not
        // reuse that id.
        profileOf(signIn("13800000403"))
        val token = signIn("13800000404")
        // toString makes a null id the text "null", so the comparison fails instead of await
        // waiting out its timeout.
        val child = await<String> { done -> ProductionProgressApi.resolveChildProfileId(token) { done(it.toString()) } }
        assertEquals(profileOf(token).child.id, child)
    }
}
