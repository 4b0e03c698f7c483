package com.beldevia.kidclass.preview

import com.beldevia.kidclass.app.AppRoute
import com.beldevia.kidclass.app.Effect
import com.beldevia.kidclass.app.Event
import com.beldevia.kidclass.app.ExperienceAppState
import com.beldevia.kidclass.app.PreviewCatalog
import com.beldevia.kidclass.app.ProfileTab
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CourseAvailability
import com.beldevia.kidclass.production.UpdateProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The preview catalog's answers, fed to the reducer as interpretPreviewEffect feeds them, are all accepted. */
class SamplePreviewCatalogTest {
    private val preview = SamplePreviewCatalog()

    // Runs the effects until none is left, answering each from the catalog with the event interpretPreviewEffect sends.
    private fun ExperienceAppState.settle(event: Event? = null): ExperienceAppState {
        var state = if (event != null) reduce(event) else this
        val pending = ArrayDeque(state.effects)
        while (pending.isNotEmpty()) {
            val answer = when (val effect = pending.removeFirst()) {
                is Effect.LoadHome -> Event.HomeLoaded(effect.operationId, preview.home())
                is Effect.LoadSeries -> Event.SeriesLoaded(effect.operationId, effect.slug, preview.series(effect.slug))
                is Effect.LoadTasks -> Event.TasksLoaded(effect.operationId, effect.subjectSlug, preview.tasks(effect.subjectSlug))
                is Effect.LoadCheckIn -> Event.CheckInLoaded(effect.operationId, preview.checkIn())
                is Effect.SubmitCheckIn -> Event.CheckInCompleted(effect.operationId, preview.signIn(effect.expectedDate))
                is Effect.LoadProfile -> Event.ProfileLoaded(effect.operationId, preview.profile())
                is Effect.UpdateProfile -> Event.ProfileUpdated(effect.operationId, preview.updateProfile(effect.command))
                is Effect.LoadAiConsent -> Event.AiConsentLoaded(effect.operationId, preview.aiConsent())
                is Effect.LoadConversations -> Event.AiConversationsLoaded(effect.operationId, effect.childProfileId, preview.aiConversations())
                is Effect.AskQuestion -> Event.AiAnswered(effect.operationId, preview.aiAnswer(effect.command.text))
                else -> null
            } ?: continue
            state = state.reduce(answer)
            pending.addAll(state.effects)
        }
        return state
    }

    @Test
    fun previewStartsSignedInAndEveryAnswerIsAccepted() {
        val catalog: PreviewCatalog = preview
        var state = ExperienceAppState.initial(AuthState.Authenticated).settle()
        assertEquals(AppRoute.Home, state.route)
        assertEquals(catalog.home(), state.home.content)

        state = state.settle(Event.OpenRoute(AppRoute.Video("math")))
        val episodes = state.seriesDetail.content!!.sections.single().episodes
        assertEquals("math-video-01", state.seriesDetail.content!!.summary.slug)
        assertEquals(listOf(370, 430, 490), episodes.map { it.durationSeconds })
        assertNotNull(episodes.first().route)
        assertEquals(CourseAvailability.Preview, episodes.first().availability)

        state = state.settle(Event.OpenRoute(AppRoute.Home)).settle(Event.OpenTasks).settle(Event.RefreshCheckIn)
        assertEquals("math-weekly-any-3", state.tasks.content!!.items.first().slug)
        state = state.settle(Event.SubmitCheckIn)
        assertTrue(state.checkIn.content!!.signedToday)
        assertNull(state.checkIn.error)

        state = state.settle(Event.OpenRoute(AppRoute.Profile(ProfileTab.Personal)))
        state = state.settle(Event.SubmitProfile(UpdateProfile("小月亮", "primary_2", "female", "2018-05-01", null, null, state.profile.content!!.regionDatasetVersion)))
        assertEquals("个人信息已保存", state.message)
        assertEquals("小月亮", state.profile.content!!.child.nickname)

        state = state.settle(Event.OpenRoute(AppRoute.Questions("math"))).settle(Event.SubmitAiQuestion("月亮为什么会变圆"))
        assertTrue(state.ai.answers.single().answer.contains("月亮为什么会变圆"))
    }
}
