package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.ClientUpdate
import com.beldevia.kidclass.production.CourseAvailability
import com.beldevia.kidclass.production.CurrentTasks
import com.beldevia.kidclass.production.EpisodeMediaSource
import com.beldevia.kidclass.production.ExperienceMediaType
import com.beldevia.kidclass.production.FavoriteItem
import com.beldevia.kidclass.production.FeedbackItem
import com.beldevia.kidclass.production.FeedbackReceipt
import com.beldevia.kidclass.production.LearningSummary
import com.beldevia.kidclass.production.ProductionMediaContract
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.SeriesSection
import com.beldevia.kidclass.production.SubmitFeedback
import com.beldevia.kidclass.production.UserProfile

data class ExperienceAppState(
    val authState: AuthState = AuthState.Restoring,
    val route: AppRoute = AppRoute.Loading,
    val routeHistory: List<AppRoute> = emptyList(),
    val overlay: AppOverlay = AppOverlay.None,
    val pendingProtectedRoute: AppRoute? = null,
    val selectedSubjectSlug: String = "general",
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
    val profileUpdate: ProfileUpdateState = ProfileUpdateState(pendingOperationId = null),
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
    private val nextOperationOrdinal: Long = 1,
) {
    // An id counts as in flight only while some feature still tracks it as loading or pending, so
    // an id absent from every check marks a stale response. AI ids also need the current AI
    // context (and a child for conversations and sends), so results for a context left behind no
    // longer match. Pending AI and redeem ids are compared with their "ai:" and "redeem:"
    // prefixes, while the profile update id is compared as stored.
    private fun operationInFlight(operation: String): Boolean =
        (home.loading && home.requestedKey == operation) ||
            (tasks.loading && operation == tasks.requestedKey) ||
            (checkIn.loading && operation == checkIn.requestedKey) ||
            (checkIn.pendingKey != null && operation == checkIn.pendingKey) ||
            (learningSummary.loading && operation == learningSummary.requestedKey) ||
            (entitlements.loading && operation == entitlements.requestedKey) ||
            (
                ai.consent.loading &&
                    hasActiveAiContext() &&
                    ai.consent.requestedKey == operation
                ) ||
            (
                ai.conversations.loading &&
                    hasActiveAiContext(requireChild = true) &&
                    ai.conversations.requestedKey == operation
                ) ||
            (
                ai.pendingOperationId != null &&
                    hasActiveAiContext(requireChild = true) &&
                    ai.pendingContext == ai.context &&
                    operation == "ai:${ai.pendingOperationId}"
                ) ||
            (redeem.pendingOperationId != null && operation == "redeem:${redeem.pendingOperationId}") ||
            (profileUpdate.pendingOperationId != null && operation == profileUpdate.pendingOperationId) ||
            (profile.loading && profile.requestedKey == operation) ||
            (redemptions.loading && redemptions.requestedKey == operation) ||
            (feedback.loading && feedback.requestedKey == operation) ||
            (feedbackHistory.loading && feedbackHistory.requestedKey == operation) ||
            (favorites.loading && favorites.requestedKey == operation) ||
            favoriteToggles.containsKey(operation)

    // Reloads the profile when a response could not be interpreted.
    private fun refreshProfileAfterDatasetDrift(kind: ApiFailureKind): ExperienceAppState {
        // Other failure kinds leave the state untouched and queue no reload.
        if (kind != ApiFailureKind.InvalidResponse) return this
        val operationId = operationId("profile")
        return copy(
            profile = profile.copy(loading = true, requestedKey = operationId, error = null),
            effects = listOf(Effect.LoadProfile(operationId)),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun sessionExpired(): ExperienceAppState {
        // An earlier saved destination wins over the current route, and an unprotected current
        // route is not saved, so the return route can be null.
        val returnRoute = pendingProtectedRoute ?: route.takeIf(::isProtected)
        // Business data is cleared before the session is restored, so no screen shows the expired
        // session's data.
        return clearedBusinessState().copy(
            authState = AuthState.Restoring,
            route = AppRoute.Loading,
            pendingProtectedRoute = returnRoute,
            effects = listOf(Effect.RestoreSession),
        )
    }

    // If two episodes share a slug, the later one's id is kept.
    private fun seriesEpisodeIds(): Map<String, String> =
        seriesDetail.content?.sections.orEmpty()
            .flatMap(SeriesSection::episodes)
            .associate { episode -> episode.slug to episode.id }

    private fun openEpisode(slug: String): ExperienceAppState {
        // Without an effect the state drops to login without asking for a logout.
        if (authState !is AuthState.Authenticated) return loggedOut(withEffect = false)
        val episode = seriesDetail.content?.sections.orEmpty()
            .asSequence()
            .flatMap { section -> section.episodes.asSequence() }
            .singleOrNull { it.slug == slug }
            ?: return this
        return when (episode.availability) {
            CourseAvailability.Playable, CourseAvailability.Preview -> {
                val route = episode.route
                // The stored route is used only if the media contract rebuilds exactly the same
                // route from the episode's fields. Any exception counts as a mismatch and ends in
                // the generic error.
                if (route != null && runCatching {
                        ProductionMediaContract.bindAvailability(
                            slug = episode.slug,
                            mediaType = episode.mediaType,
                            durationSeconds = episode.durationSeconds,
                            allowRemoteExternal = route.source is EpisodeMediaSource.Remote,
                        ).route == route
                    }.getOrDefault(false)
                ) {
                    copy(
                        message = null,
                        effects = listOf(
                            if (episode.mediaType == ExperienceMediaType.Audio) {
                                Effect.PlayAudio(route, episode.id)
                            } else {
                                Effect.OpenEpisode(
                                    route = route,
                                    episodeId = episode.id,
                                    seriesEpisodeIds = seriesEpisodeIds(),
                                )
                            },
                        ),
                    )
                } else {
                    stableEpisodeError()
                }
            }
            CourseAvailability.ComingSoon -> copy(
                overlay = AppOverlay.Message("内容制作中"),
                message = "内容制作中",
            )
            // Locked episodes send the user to redeem instead of showing an error.
            CourseAvailability.Locked -> openRoute(AppRoute.Redeem)
            CourseAvailability.Unavailable -> stableEpisodeError()
        }
    }

    private fun stableEpisodeError(): ExperienceAppState = copy(
        overlay = AppOverlay.Message("本节课程暂不可用"),
        message = "本节课程暂不可用",
    )

    // True whenever an overlay is open, even with empty route history.
    val canGoBack: Boolean
        get() = overlay != AppOverlay.None || routeHistory.isNotEmpty()

    private fun goBack(): ExperienceAppState {
        // Back first dismisses a check-in notice and keeps the tasks overlay open, and only a
        // second back closes it.
        if (overlay is AppOverlay.Tasks && checkIn.notice != null) {
            return copy(checkIn = checkIn.copy(notice = null))
        }
        if (overlay is AppOverlay.Tasks) {
            // Closing tasks discards their loaded data, so reopening starts fresh.
            return copy(
                overlay = AppOverlay.None,
                tasks = FeatureProjection(),
                checkIn = CheckInFeatureState(),
                message = null,
            )
        }
        if (overlay != AppOverlay.None) return copy(overlay = AppOverlay.None, message = null)
        val previous = routeHistory.lastOrNull() ?: return this
        // Leaving the questions screen invalidates the AI context, so its pending replies no
        // longer count as in flight.
        val contextPreparedState = if (route is AppRoute.Questions) {
            invalidateAiContext()
        } else {
            this
        }
        return contextPreparedState
            .invalidateSeriesRequestWhenLeaving(previous)
            .copy(
                route = previous,
                routeHistory = routeHistory.dropLast(1),
                message = null,
            )
    }

    private fun loggedOut(withEffect: Boolean = true): ExperienceAppState = clearedBusinessState().copy(
        authState = AuthState.LoggedOut,
        route = AppRoute.Login,
        pendingProtectedRoute = null,
        phone = "",
        code = "",
        codeRequested = false,
        cooldownSeconds = 0,
        effects = if (withEffect) listOf(Effect.Logout) else emptyList(),
    )

    // The operation ordinal, auth state, route, login fields and client update flags survive, so
    // ids issued after a reset never repeat earlier ones.
    private fun clearedBusinessState(): ExperienceAppState = copy(
        routeHistory = emptyList(),
        overlay = AppOverlay.None,
        selectedSubjectSlug = "general",
        selectedSeriesSlug = null,
        selectedSeriesIndex = 0,
        selectedEpisodeIndex = 0,
        home = FeatureProjection(),
        seriesDetail = FeatureProjection(),
        activeSeriesRequest = null,
        tasks = FeatureProjection(),
        checkIn = CheckInFeatureState(),
        ai = AiFeatureState(),
        redeem = RedeemFeatureState(),
        profile = FeatureProjection(),
        profileUpdate = ProfileUpdateState(),
        redemptions = RedemptionsFeatureState(),
        feedback = FeatureProjection(),
        feedbackDraft = null,
        feedbackHistory = FeatureProjection(),
        favorites = FeatureProjection(),
        favoriteEpisodeIds = emptySet(),
        favoriteToggles = emptyMap(),
        pendingLesson = null,
        learningSummary = FeatureProjection(),
        entitlements = FeatureProjection(),
        message = null,
    )

    // With ordinal 7, "profile" gives "profile:7", and the caller must store
    // followingOperationOrdinal() so the next id differs.
    private fun operationId(kind: String): String = "$kind:$nextOperationOrdinal"

    private fun followingOperationOrdinal(): Long {
        // At Long.MAX_VALUE this throws IllegalStateException instead of wrapping to a value that
        // would reuse ids.
        check(nextOperationOrdinal in 1 until Long.MAX_VALUE) {
            "operation sequence is exhausted"
        }
        return nextOperationOrdinal + 1
    }
}
