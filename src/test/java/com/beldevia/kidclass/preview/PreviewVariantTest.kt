package com.beldevia.kidclass.preview

import com.beldevia.kidclass.AppDriver
import com.beldevia.kidclass.app.AppRoute
import com.beldevia.kidclass.app.Effect
import com.beldevia.kidclass.app.Event
import com.beldevia.kidclass.app.ExperienceAppState
import com.beldevia.kidclass.app.PreviewMode
import com.beldevia.kidclass.app.ProfileTab
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CourseAvailability
import com.beldevia.kidclass.production.UpdateProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The preview variant: the app started from the preview build (mvn -Ppreview) runs signed in on the sample catalog
 * without a server; in every build the sample catalog's answers pass the reducer's validation.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PreviewVariantTest {
    @Test
    fun previewBuildStartsSignedInOnTheSampleCatalog() {
        // Only the preview build's PreviewInstaller installs a catalog; the release build installs none.
        val previewBuild = System.getProperty("kidclass.variant") == "preview"
        assertEquals(previewBuild, PreviewMode.active)
        if (!previewBuild) return
        val app = AppDriver().idle(1_000)
        assertTrue(app.texts().toString(), app.shows("每天一课，综合小知识慢慢积累"))

        app.tap("视频专题")
        assertTrue(app.texts().toString(), app.shows("全部课程") && app.shows("共 3 节"))
        app.back().tap("任务")
        assertTrue(app.texts().toString(), app.shows("完成 3 集课程"))

        app.back().tap("个人中心").type("小月亮").tap("确认保存")
        assertTrue(app.texts().toString(), app.shows("个人信息已保存"))

        app.tap("知道了").back().tapImage("asset://ui/subject/general/mascot.gif").type("月亮为什么会变圆").tap("提问")
        assertTrue(app.texts().toString(), app.shows("关于「月亮为什么会变圆」"))
    }

    // Answers the effects until none is left, with the events interpretPreviewEffect sends.
    private fun ExperienceAppState.settle(preview: SamplePreviewCatalog, event: Event? = null): ExperienceAppState {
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
    fun reducerAcceptsEverySampleAnswer() {
        val preview = SamplePreviewCatalog()
        var state = ExperienceAppState.initial(AuthState.Authenticated).settle(preview)
        assertEquals(AppRoute.Home, state.route)
        assertEquals(preview.home(), state.home.content)

        state = state.settle(preview, Event.OpenRoute(AppRoute.Video("math")))
        val episodes = state.seriesDetail.content!!.sections.single().episodes
        assertEquals("math-video-01", state.seriesDetail.content!!.summary.slug)
        assertEquals(listOf(370, 430, 490), episodes.map { it.durationSeconds })
        assertNotNull(episodes.first().route)
        assertEquals(CourseAvailability.Preview, episodes.first().availability)

        state = state.settle(preview, Event.OpenRoute(AppRoute.Home)).settle(preview, Event.OpenTasks).settle(preview, Event.RefreshCheckIn)
        assertEquals("math-weekly-any-3", state.tasks.content!!.items.first().slug)
        state = state.settle(preview, Event.SubmitCheckIn)
        assertTrue(state.checkIn.content!!.signedToday)
        assertNull(state.checkIn.error)

        state = state.settle(preview, Event.OpenRoute(AppRoute.Profile(ProfileTab.Personal)))
        state = state.settle(preview, Event.SubmitProfile(UpdateProfile("小月亮", "primary_2", "female", "2018-05-01", null, null, state.profile.content!!.regionDatasetVersion)))
        assertEquals("个人信息已保存", state.message)
        assertEquals("小月亮", state.profile.content!!.child.nickname)

        state = state.settle(preview, Event.OpenRoute(AppRoute.Questions("math"))).settle(preview, Event.SubmitAiQuestion("月亮为什么会变圆"))
        assertTrue(state.ai.answers.single().answer.contains("月亮为什么会变圆"))
    }
}
