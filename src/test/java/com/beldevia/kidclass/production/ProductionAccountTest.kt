package com.beldevia.kidclass.production

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Profile, favorites, feedback and the daily check-in against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProductionAccountTest {
    @Test
    fun anUpdatedProfileIsWhatTheNextLoadReturns() {
        val token = signIn("13800000301")
        val version = profileOf(token).regionDatasetVersion
        val update = UpdateProfile("小满", "primary_2", "female", "2018-05-01", "110000", "110100", version)
        val updated = success<UserProfile> { ProductionApi.updateProfile(token, update, it) }
        val expected = ChildProfile(updated.child.id, "小满", "primary_2", "female", "2018-05-01", "110000", "110100")
        assertEquals(expected, updated.child)
        assertEquals(expected, profileOf(token).child)
        assertEquals("********0301", updated.phoneMasked)
    }

    @Test
    fun aFavoriteIsListedUntilRemoved() {
        val token = signIn("13800000302")
        profileOf(token)
        val episode = success<SeriesDetail> { ProductionApi.loadSeries(token, "chinese-audio-01", it) }.sections[0].episodes[2]
        assertEquals(Unit, success<Unit> { ProductionApi.setFavorite(token, episode.id, it) })
        val favorite = success<List<FavoriteItem>> { ProductionApi.loadFavorites(token, it) }.single()
        assertEquals(listOf(episode.id, episode.slug, "语文听课", "chinese"), listOf(favorite.episodeId, favorite.slug, favorite.seriesTitle, favorite.subjectSlug))
        assertEquals(false, favorite.available)
        assertEquals(Unit, success<Unit> { ProductionApi.removeFavorite(token, episode.id, it) })
        assertEquals(emptyList<FavoriteItem>(), success<List<FavoriteItem>> { ProductionApi.loadFavorites(token, it) })
    }

    @Test
    fun feedbackIsListedAndTheFourthInTenMinutesIsRateLimited() {
        val token = signIn("13800000303")
        val receipt = success<FeedbackReceipt> { ProductionApi.submitFeedback(token, SubmitFeedback("playback", "第二课没有声音"), it) }
        val listed = success<List<FeedbackItem>> { ProductionApi.loadFeedback(token, it) }.single()
        assertEquals(listOf(receipt.id, "playback", "第二课没有声音", "submitted"), listOf(listed.id, listed.category, listed.body, listed.status))
        repeat(2) { success<FeedbackReceipt> { ProductionApi.submitFeedback(token, SubmitFeedback("other", "再说一句 $it"), it) } }
        assertEquals(
            ApiResult.Failure(ApiFailureKind.RateLimited, "RATE_LIMITED"),
            await<ApiResult<FeedbackReceipt>> { ProductionApi.submitFeedback(token, SubmitFeedback("other", "第四条"), it) },
        )
    }

    @Test
    fun checkInSignsTodayOnceAndAStaleDateConflicts() {
        val token = signIn("13800000304")
        val before = success<CheckInStatus> { ProductionApi.loadCheckIn(token, it) }
        assertEquals(listOf(false, 0), listOf(before.signedToday, before.completedDays))
        val signed = success<CheckInStatus> { ProductionApi.submitCheckIn(token, before.today, it) }
        assertEquals(listOf(true, 1, before.rewards[0], before.rewards[0]), listOf(signed.signedToday, signed.completedDays, signed.awardedPoints, signed.pointsBalance))
        assertEquals(0, success<CheckInStatus> { ProductionApi.submitCheckIn(token, before.today, it) }.awardedPoints)
        assertEquals(
            ApiResult.Failure(ApiFailureKind.Conflict, "CHECKIN_DATE_CHANGED"),
            await<ApiResult<CheckInStatus>> { ProductionApi.submitCheckIn(token, "2000-01-01", it) },
        )
    }
}
