package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.ClientUpdate
import com.beldevia.kidclass.production.CurrentTasks
import com.beldevia.kidclass.production.FavoriteItem
import com.beldevia.kidclass.production.FeedbackItem
import com.beldevia.kidclass.production.FeedbackReceipt
import com.beldevia.kidclass.production.LearningSummary
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.SubmitFeedback
import com.beldevia.kidclass.production.UserProfile

/**
 * Whole-app snapshot; every field is a val, so changes go through copy(). effects holds side
 * effects still waiting to run, and nextOperationOrdinal is the counter behind tokens such as
 * "home:1".
 */
data class ExperienceAppState(
    val authState: AuthState,
    val route: AppRoute,
    val routeHistory: List<AppRoute> = emptyList(),
    val overlay: AppOverlay = AppOverlay.None,
    val pendingProtectedRoute: AppRoute? = null,
    val selectedSubjectSlug: String = "",
    val selectedSeriesSlug: String? = null,
    val selectedSeriesIndex: Int = 0,
    val selectedEpisodeIndex: Int = 0,
    val phone: String = "",
    val code: String = "",
    val codeRequested: Boolean = false,
    val cooldownSeconds: Int = 0,
    val home: FeatureProjection<CatalogHome> = FeatureProjection(),
    val seriesDetail: FeatureProjection<SeriesDetail> = FeatureProjection(),
    val activeSeriesRequest: SeriesRequestContext? = null,
    val tasks: FeatureProjection<CurrentTasks> = FeatureProjection(),
    val checkIn: CheckInFeatureState = CheckInFeatureState(),
    val ai: AiFeatureState = AiFeatureState(),
    val redeem: RedeemFeatureState = RedeemFeatureState(),
    val profile: FeatureProjection<UserProfile> = FeatureProjection(),
    val profileUpdate: ProfileUpdateState = ProfileUpdateState(),
    val redemptions: RedemptionsFeatureState = RedemptionsFeatureState(),
    val feedback: FeatureProjection<FeedbackReceipt> = FeatureProjection(),
    val feedbackDraft: SubmitFeedback? = null,
    val feedbackHistory: FeatureProjection<List<FeedbackItem>> = FeatureProjection(),
    val favorites: FeatureProjection<List<FavoriteItem>> = FeatureProjection(),
    val favoriteEpisodeIds: Set<String> = emptySet(),
    val favoriteToggles: Map<String, String> = emptyMap(),
    val pendingLesson: PendingLesson? = null,
    val learningSummary: FeatureProjection<LearningSummary> = FeatureProjection(),
    val entitlements: FeatureProjection<Set<String>> = FeatureProjection(),
    val message: String? = null,
    val clientUpdate: ClientUpdate? = null,
    val clientUpdateSeen: Boolean = false,
    val effects: List<Effect> = emptyList(),
    val nextOperationOrdinal: Long = 0,
) {
    // AwaitingCode keeps the login cooldown within 0..60, so a negative expiry gives 0 and 300
    // gives 60. Any auth state not matched explicitly starts on Login with nothing queued.
    companion object {
        // Builds the starting state for the given auth state, queueing the first effect when needed.
        fun initial(
            authState: AuthState = AuthState.Restoring,
        ): ExperienceAppState = when (authState) {
            // No screen can be chosen until the session is restored, so this state shows Loading
            // and queues RestoreSession.
            AuthState.Restoring -> ExperienceAppState(
                authState = authState,
                route = AppRoute.Loading,
                effects = listOf(Effect.RestoreSession),
            )

            is AuthState.AwaitingCode -> ExperienceAppState(
                authState = authState,
                route = AppRoute.Login,
                codeRequested = true,
                cooldownSeconds = authState.expiresInSeconds.coerceIn(0, 60),
            )

            // Home starts loading at once under token "home:1", the same token its LoadHome effect
            // carries. Ordinal 1 is already spent on it, so the counter starts at 2.
            AuthState.Authenticated -> ExperienceAppState(
                authState = authState,
                route = AppRoute.Loading,
                home = FeatureProjection(loading = true, token = "home:1"),
                effects = listOf(Effect.LoadHome("home:1")),
                nextOperationOrdinal = 2,
            )

            else -> ExperienceAppState(authState = authState, route = AppRoute.Login)
        }
    }
}
