/*
 * Checks the app state reducer in isolation: each test builds an ExperienceAppState, feeds it
 * events through reduce, and reads the resulting fields and the effects it asks the app to run.
 * Effects carry operation ids from one counter, and replies are accepted only when their id
 * matches the request still active, so stale replies are ignored. `signedIn()` gives a state that
 * already has the home catalog, and `effect<T>()` picks out the single effect of one type to get
 * its operation id for the matching reply event. No network or Android code runs.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.AiConsent
import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.ChildProfile
import com.beldevia.kidclass.production.SUBJECT_SLUGS
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.SeriesSummary
import com.beldevia.kidclass.production.SubjectSummary
import com.beldevia.kidclass.production.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reducer rules, each driven through state.reduce(event). */
class ExperienceAppStateTest {
    /**
     * Builds a math video series whose `order` sets its place, separate from its place in the
     * list.
     */
    private fun series(slug: String, order: Int) =
        SeriesSummary("id-$slug", "sub-math", "math", "video", slug, slug, "", "", "", order, 0)

    /**
     * math-b comes first in the list but has the higher order, so choosing math-a shows the
     * reducer sorts by order.
     */
    private val catalog = CatalogHome(
        SUBJECT_SLUGS.mapIndexed { i, slug -> SubjectSummary("sub-$slug", slug, slug, slug, "", "", i) },
        listOf(series("math-b", 2), series("math-a", 1)),
    )

    /**
     * The home reply uses id "home:1", the first id from the shared counter.
     */
    private fun signedIn() =
        ExperienceAppState.initial(AuthState.Authenticated).reduce(Event.HomeLoaded("home:1", catalog))

    /**
     * single() fails when there is no effect of the type or more than one.
     */
    private inline fun <reified T : Effect> ExperienceAppState.effect(): T = effects.filterIsInstance<T>().single()

    @Test
    fun signInFiltersInputAndEmitsOtpEffectsWithCooldown() {
        // Non-digits are dropped and the rest cut to 11 digits: "138001380001234" becomes
        // "13800138000".
        var s = ExperienceAppState.initial(AuthState.LoggedOut).reduce(Event.PhoneChanged("138-0013 80001234"))
        assertEquals("13800138000", s.phone)
        // Three digits are not a mainland mobile number, so the code request is refused with a
        // message.
        assertEquals("请输入正确的中国大陆手机号", s.copy(phone = "123").reduce(Event.RequestCode).message)
        s = s.reduce(Event.RequestCode)
        assertEquals(listOf(Effect.RequestOtp("+8613800138000")), s.effects)
        s = s.reduce(Event.AuthResult(AuthState.AwaitingCode(90)))
        assertTrue(s.codeRequested)
        // The cooldown is expected to be 60 seconds though the reply carried 90.
        assertEquals(60, s.cooldownSeconds)
        // While the cooldown runs, a new request leaves the state unchanged.
        assertEquals(s, s.reduce(Event.RequestCode))
        // With a cooldown of 0 the request goes through again and emits one effect.
        assertEquals(1, s.reduce(Event.AuthResult(AuthState.AwaitingCode(0))).reduce(Event.RequestCode).effects.size)
        s = s.reduce(Event.CodeChanged("12a3456789"))
        // Only digits are kept and the code is cut to six: "123456789" becomes "123456".
        assertEquals("123456", s.code)
        s = s.reduce(Event.VerifyCode)
        assertEquals(listOf(Effect.VerifyOtp("+8613800138000", "123456")), s.effects)
        assertEquals(AuthState.Verifying, s.authState)
    }

    @Test
    fun protectedRouteGoesToSignInAndResumesAfterIt() {
        // A signed-out user asking for Redeem is sent to Login, and Redeem is kept for after
        // sign-in.
        var s = ExperienceAppState.initial(AuthState.LoggedOut).reduce(Event.OpenRoute(AppRoute.Redeem))
        assertEquals(AppRoute.Login, s.route)
        s = s.reduce(Event.AuthResult(AuthState.Authenticated))
        s = s.reduce(Event.HomeLoaded(s.effect<Effect.LoadHome>().operationId, catalog))
        assertEquals(AppRoute.Redeem, s.route)
        // After resuming, Home sits beneath Redeem in the history, so back returns home.
        assertEquals(listOf(AppRoute.Home), s.routeHistory)
    }

    @Test
    fun operationIdsAdvanceAndStaleRepliesAreIgnored() {
        val first = signedIn().reduce(Event.RefreshFavorites)
        val second = first.reduce(Event.RefreshFavorites)
        // The counter is shared by all operation kinds: after "home:1", favorites get ids 2 and 3.
        assertEquals("favorites:2", first.effect<Effect.LoadFavorites>().operationId)
        assertEquals("favorites:3", second.effect<Effect.LoadFavorites>().operationId)
        // A reply for the superseded id 2 is dropped; content stays null.
        assertNull(second.reduce(Event.FavoritesLoaded("favorites:2", emptyList())).favorites.content)
        // A failure for the stale id does not end the loading started by id 3.
        assertTrue(second.reduce(Event.ApiFailed("favorites:2", ApiFailureKind.Unavailable)).favorites.loading)
        assertEquals(emptyList<Any>(), second.reduce(Event.FavoritesLoaded("favorites:3", emptyList())).favorites.content)
    }

    @Test
    fun seriesDetailIsAcceptedForTheActiveRequestOnly() {
        var s = signedIn().reduce(Event.OpenRoute(AppRoute.Video("math")))
        val first = s.effect<Effect.LoadSeries>()
        // The first series by order, math-a, is loaded on entering the video route.
        assertEquals("math-a", first.slug)
        s = s.reduce(Event.SelectSeries("math-a"))
        val second = s.effect<Effect.LoadSeries>()
        val detail = SeriesDetail(series("math-a", 1), emptyList())
        // Reselecting issues a new request, so the reply to the first one is ignored.
        assertNull(s.reduce(Event.SeriesLoaded(first.operationId, "math-a", detail)).seriesDetail.content)
        s = s.reduce(Event.SeriesLoaded(second.operationId, "math-a", detail))
        assertEquals(detail, s.seriesDetail.content)
        // The matching reply clears the active request.
        assertNull(s.activeSeriesRequest)
    }

    @Test
    fun favoriteToggleIsRevertedWhenItFails() {
        val s = signedIn().reduce(Event.ToggleFavorite("ep-1"))
        // The heart changes at once, before the server answers.
        assertEquals(setOf("ep-1"), s.favoriteEpisodeIds)
        val op = s.effect<Effect.SetFavorite>().operationId
        val kept = s.reduce(Event.FavoriteChanged(op, "ep-1", true))
        assertEquals(setOf("ep-1"), kept.favoriteEpisodeIds)
        // A confirmed change keeps the id and clears the pending toggle.
        assertTrue(kept.favoriteToggles.isEmpty())
        // A failure for the same operation puts the heart back and shows the unavailable message.
        val reverted = s.reduce(Event.ApiFailed(op, ApiFailureKind.Unavailable))
        assertTrue(reverted.favoriteEpisodeIds.isEmpty())
        assertEquals("服务暂不可用，请稍后再试", reverted.message)
    }

    @Test
    fun redeemWithAnInvalidCodeGivesItsMessage() {
        val s = signedIn()
        assertEquals("请输入有效兑换码", s.reduce(Event.SubmitRedeem("   ")).message)
        // Blank input and a 129-character code are both refused before any request.
        assertEquals("请输入有效兑换码", s.reduce(Event.SubmitRedeem("x".repeat(129))).message)
        val sent = s.reduce(Event.SubmitRedeem(" ABC "))
        val redeem = sent.effect<Effect.Redeem>()
        // The sent code is trimmed of surrounding spaces.
        assertEquals("ABC", redeem.command.code)
        // The failure reply here is built with the operation id behind a "redeem:" prefix.
        val failed = sent.reduce(Event.ApiFailed("redeem:" + redeem.operationId, ApiFailureKind.Conflict, "CODE_USED"))
        assertFalse(failed.redeem.confirming)
        assertEquals("CODE_USED", failed.redeem.failureCode)
    }

    @Test
    fun aiQuestionIsCountedInCodePoints() {
        var s = signedIn().reduce(Event.OpenRoute(AppRoute.Questions("math")))
        s = s.reduce(Event.AiConsentLoaded(s.effect<Effect.LoadAiConsent>().operationId, AiConsent("v1", "https://a.test/p", true)))
        val profile = UserProfile("u-1", "138****8000", ChildProfile("child-1", "Ann", null, null, null, null, null), "r1")
        s = s.reduce(Event.ProfileLoaded(s.effect<Effect.LoadProfile>().operationId, profile))
        s = s.reduce(Event.AiConversationsLoaded(s.effect<Effect.LoadConversations>().operationId, "child-1", emptyList()))
        // This string is one code point made of two UTF-16 units.
        val emoji = "\uD83D\uDE00"
        // 500 code points, 1000 UTF-16 units, still pass, showing the limit counts code points.
        assertEquals(emoji.repeat(500), s.reduce(Event.SubmitAiQuestion(emoji.repeat(500))).effect<Effect.AskQuestion>().command.text)
        assertEquals("问题需为 1 至 500 个字符", s.reduce(Event.SubmitAiQuestion(emoji.repeat(501))).message)
        assertEquals("问题需为 1 至 500 个字符", s.reduce(Event.SubmitAiQuestion("  ")).message)
    }

    @Test
    fun backClosesOverlaysThenWalksRouteHistory() {
        var s = signedIn().reduce(Event.OpenRoute(AppRoute.Redeem)).reduce(Event.OpenRoute(AppRoute.Support))
        // A message overlay is set by hand; back closes it and leaves the route as it was.
        s = s.copy(overlay = AppOverlay.Message("x")).reduce(Event.Back)
        assertEquals(AppOverlay.None, s.overlay)
        assertEquals(AppRoute.Support, s.route)
        s = s.reduce(Event.Back)
        assertEquals(AppRoute.Redeem, s.route)
        s = s.reduce(Event.Back)
        assertEquals(AppRoute.Home, s.route)
        // At Home with an empty history, back has nowhere to go.
        assertFalse(s.canGoBack)
        s = s.reduce(Event.OpenTasks)
        assertTrue(s.overlay is AppOverlay.Tasks)
        // The tasks overlay also closes on back.
        assertEquals(AppOverlay.None, s.reduce(Event.Back).overlay)
    }
}
