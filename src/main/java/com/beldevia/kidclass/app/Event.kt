/*
 * Defines the closed set of events the app reacts to: user actions such as taps, text edits,
 * retries and dismissals, and the results of background work such as loaded data, completed
 * commands and failures. Result events carry an operationId next to their payload. Some also
 * repeat the input they were requested with, such as requestedSubject, requestedSlug,
 * childProfileId or idempotencyKey. Because the interface is sealed, a `when` over Event is
 * exhaustive only when it covers every subtype, so adding a subtype forces each exhaustive `when`
 * to be updated.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.AiAnswer
import com.beldevia.kidclass.production.AiConsent
import com.beldevia.kidclass.production.AiConversation
import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.CheckInStatus
import com.beldevia.kidclass.production.ClientUpdateCheck
import com.beldevia.kidclass.production.CurrentTasks
import com.beldevia.kidclass.production.FavoriteItem
import com.beldevia.kidclass.production.FeedbackItem
import com.beldevia.kidclass.production.FeedbackReceipt
import com.beldevia.kidclass.production.LearningSummary
import com.beldevia.kidclass.production.RedeemReceipt
import com.beldevia.kidclass.production.RedemptionPage
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.UpdateProfile
import com.beldevia.kidclass.production.UserProfile

/**
 * Payload-free events are data objects, so each is a single instance. Events with fields are data
 * classes, so two events with equal fields are equal.
 */
sealed interface Event {
    data object RequestCode : Event
    data class CodeChanged(val value: String) : Event
    data object VerifyCode : Event
    data object EditPhone : Event
    data class PhoneChanged(val value: String) : Event
    data object Logout : Event
    data class AuthResult(val state: AuthState) : Event
    data object RetryCatalog : Event
    data class HomeLoaded(val operationId: String, val home: CatalogHome) : Event
    data class CatalogFailed(val operationId: String) : Event
    /**
     * A Set is used, so a series id that appears more than once is kept only once.
     */
    data class EntitlementsLoaded(val operationId: String, val seriesIds: Set<String>) : Event
    data object RefreshEntitlements : Event
    data object RefreshLearningProgress : Event
    data object OpenTasks : Event
    data object RetryTasks : Event
    /**
     * Stores the subject the request was made for next to the tasks that came back, so the result
     * itself says which subject it belongs to.
     */
    data class TasksLoaded(
        val operationId: String,
        val requestedSubject: String,
        val tasks: CurrentTasks,
    ) : Event

    data class FavoritesLoaded(
        val operationId: String,
        val items: List<FavoriteItem>,
    ) : Event
    data object RefreshFavorites : Event
    data class ToggleFavorite(val episodeId: String) : Event
    /**
     * Names the episode and its favored flag, so each result identifies the one episode it
     * affects.
     */
    data class FavoriteChanged(
        val operationId: String,
        val episodeId: String,
        val favored: Boolean,
    ) : Event

    data object RefreshCheckIn : Event
    data object SubmitCheckIn : Event
    data class CheckInLoaded(
        val operationId: String,
        val status: CheckInStatus,
    ) : Event

    data class CheckInCompleted(
        val operationId: String,
        val status: CheckInStatus,
    ) : Event

    data object DismissCheckInNotice : Event
    data object RefreshLearningSummary : Event
    data class LearningSummaryLoaded(
        val operationId: String,
        val summary: LearningSummary,
    ) : Event
    data class SelectSubject(val slug: String) : Event
    data class SelectSeries(val slug: String) : Event
    data class SelectEpisode(val index: Int) : Event
    data class OpenEpisode(val slug: String) : Event
    data class OpenFavorite(val item: FavoriteItem) : Event
    data object Back : Event
    /**
     * Only toString is overridden; equals and hashCode are still generated from code, so two
     * submissions with the same code compare equal.
     */
    data class SubmitRedeem(val code: String) : Event {
        // Keeps the redeem code out of logs.
        override fun toString(): String = "SubmitRedeem(code=<redacted>)"
    }

    data object LoadMoreRedemptions : Event
    data object RetryRedemptions : Event
    data object RetryRedeem : Event
    data object PlaybackAuthorizationFailed : Event
    data class RedeemSucceeded(
        val operationId: String,
        val idempotencyKey: String,
        val receipt: RedeemReceipt,
    ) : Event

    /**
     * cursor defaults to null, so a caller that does not pass a cursor gets null.
     */
    data class RedemptionsLoaded(
        val operationId: String,
        val page: RedemptionPage,
        val cursor: String? = null,
    ) : Event

    data class OpenRoute(val route: AppRoute) : Event

    data class SeriesLoaded(
        val operationId: String,
        val requestedSlug: String,
        val detail: SeriesDetail,
    ) : Event

    /**
     * Repeats requestedSlug, as SeriesLoaded does, so a failure names the slug that was asked for.
     */
    data class SeriesFailed(
        val operationId: String,
        val requestedSlug: String,
        val kind: ApiFailureKind,
    ) : Event

    /**
     * Unlike the other results, this one takes an operation name rather than an operationId, and
     * code is null unless a caller supplies one.
     */
    data class ApiFailed(
        val operation: String,
        val kind: ApiFailureKind,
        val code: String? = null,
    ) : Event

    data class AiConsentLoaded(
        val operationId: String,
        val consent: AiConsent,
    ) : Event

    data class AiConversationsLoaded(
        val operationId: String,
        val childProfileId: String,
        val conversations: List<AiConversation>,
    ) : Event

    data class AiAnswered(
        val operationId: String,
        val answer: AiAnswer,
    ) : Event

    data object GrantAiConsent : Event
    data class SubmitAiQuestion(val text: String) : Event
    data object RetryAi : Event
    data object ClearAiFailure : Event

    data class ProfileLoaded(
        val operationId: String,
        val profile: UserProfile,
    ) : Event

    data class ProfileUpdated(
        val operationId: String,
        val profile: UserProfile,
    ) : Event

    data class SubmitProfile(val command: UpdateProfile) : Event

    /**
     * The fully qualified type is needed because inside Event the simple name SubmitFeedback
     * resolves to this nested class itself.
     */
    data class SubmitFeedback(val command: com.beldevia.kidclass.production.SubmitFeedback) : Event

    data object RetryProfileUpdate : Event
    data object RetryFeedback : Event

    data class FeedbackSubmitted(
        val operationId: String,
        val receipt: FeedbackReceipt,
    ) : Event

    data class FeedbackHistoryLoaded(
        val operationId: String,
        val items: List<FeedbackItem>,
    ) : Event

    data object OpenClientUpdate : Event
    data object DismissClientUpdate : Event
    /**
     * Carries no operationId, unlike the other loaded results.
     */
    data class ClientUpdateChecked(val check: ClientUpdateCheck) : Event

    companion object {
        /**
         * A factory named like a type, so a call reads like a constructor, yet no OpenSeries
         * subtype exists. For example, Event.OpenSeries("x") returns
         * OpenRoute(AppRoute.Episodes("x", null)), and a `when` matches it as OpenRoute.
         */
        fun OpenSeries(
            slug: String,
            sectionSlug: String? = null,
        ): Event = OpenRoute(AppRoute.Episodes(slug, sectionSlug))
    }
}
