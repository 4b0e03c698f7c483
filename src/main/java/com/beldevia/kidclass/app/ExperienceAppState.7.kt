package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.CurrentTasks
import com.beldevia.kidclass.production.ExperienceMediaType
import com.beldevia.kidclass.production.FavoriteItem
import com.beldevia.kidclass.production.FeedbackItem
import com.beldevia.kidclass.production.FeedbackReceipt
import com.beldevia.kidclass.production.LearningSummary
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.UserProfile

data class ExperienceAppState(
    val authState: AuthState,
    val route: AppRoute,
    val overlay: AppOverlay?,
    val selectedSeriesSlug: String?,
    val episodeIndex: Int,
    val home: FeatureProjection<CatalogHome>,
    val seriesDetail: FeatureProjection<SeriesDetail>,
    val tasks: FeatureProjection<CurrentTasks>,
    val checkIn: CheckInFeatureState,
    val ai: AiFeatureState,
    val redeem: RedeemFeatureState,
    val profile: FeatureProjection<UserProfile>,
    val profileUpdate: ProfileUpdateState,
    val redemptions: RedemptionsFeatureState,
    val feedback: FeatureProjection<FeedbackReceipt>,
    val feedbackDraft: String?,
    val feedbackHistory: FeatureProjection<List<FeedbackItem>>,
    val favorites: FeatureProjection<List<FavoriteItem>>,
    val favoriteEpisodeIds: Set<String>,
    val favoriteToggles: Map<String, String>,
    val pendingLesson: PendingLesson?,
    val learningSummary: FeatureProjection<LearningSummary>,
    val entitlements: FeatureProjection<Set<String>>,
    val notice: String?,
    val effects: List<Effect>,
    val operationOrdinal: Long,
) {
    private fun acceptFeedback(operationId: String, value: FeedbackReceipt): ExperienceAppState {
        // A response is applied only while it answers the request now in flight; a late reply to
        // an earlier request finds a different requestedKey and is dropped.
        if (authState is AuthState.Authenticated && feedback.loading && feedback.requestedKey == operationId) {
            return copy(
                feedback = FeatureProjection(value, requestedKey = operationId),
                feedbackDraft = null,
                notice = "反馈已提交",
            ).startFeedbackHistoryRequest()
        }
        return this
    }

    private fun startFeedbackHistoryRequest(): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return this
        }
        val requestId = operationId("feedback-history")
        return copy(
            feedbackHistory = feedbackHistory.copy(loading = true, requestedKey = requestId, failure = null),
            effects = effects + Effect.LoadFeedbackHistory(requestId),
            operationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun startFavoritesRequest(force: Boolean = false): ExperienceAppState {
        // force lets a new request replace an in-flight one; the new requestedKey makes the
        // earlier reply be ignored.
        if (authState is AuthState.Authenticated && (!favorites.loading || force)) {
            val requestId = operationId("favorites")
            return copy(
                favorites = favorites.copy(loading = true, requestedKey = requestId, failure = null),
                effects = effects + Effect.LoadFavorites(requestId),
                operationOrdinal = followingOperationOrdinal(),
            )
        }
        return this
    }

    private fun acceptFavorites(operationId: String, items: List<FavoriteItem>): ExperienceAppState {
        // favoriteEpisodeIds is rebuilt from the fetched list, so the list and the id set agree
        // after each load.
        if (authState is AuthState.Authenticated && favorites.loading && favorites.requestedKey == operationId) {
            return copy(
                favorites = FeatureProjection(items, requestedKey = operationId),
                favoriteEpisodeIds = items.map { it.episodeId }.toSet(),
            )
        }
        return this
    }

    // The change is applied optimistically; a failed request is undone by revertFavoriteToggle.
    private fun toggleFavorite(episodeId: String): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return this
        }
        // Only one toggle per episode may be in flight; taps during a pending request are ignored
        // until it is accepted or reverted.
        if (favoriteToggles.containsValue(episodeId)) {
            return this
        }
        // favored is the new state being requested: true when the episode is not yet a favorite.
        val favored = episodeId !in favoriteEpisodeIds
        val requestId = operationId("favorite")
        val effect: Effect = if (favored) {
            Effect.SetFavorite(requestId, episodeId)
        } else {
            Effect.RemoveFavorite(requestId, episodeId)
        }
        return copy(
            favorites = if (favored) {
                favorites
            } else {
                favorites.copy(content = favorites.content?.filter { it.episodeId != episodeId })
            },
            favoriteEpisodeIds = if (favored) favoriteEpisodeIds + episodeId else favoriteEpisodeIds - episodeId,
            favoriteToggles = favoriteToggles + (requestId to episodeId),
            effects = effects + effect,
            operationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun acceptFavoriteChange(operationId: String, episodeId: String, favored: Boolean): ExperienceAppState {
        // Only the reply whose id still maps to this episode is accepted; duplicate or stale
        // replies are dropped.
        if (favoriteToggles[operationId] != episodeId) {
            return this
        }
        val state = copy(favoriteToggles = favoriteToggles - operationId)
        return if (favored) state.startFavoritesRequest() else state
    }

    private fun revertFavoriteToggle(operationId: String, episodeId: String): ExperienceAppState {
        // The optimistic change is undone by flipping the current membership back.
        val contains = episodeId in favoriteEpisodeIds
        val state = copy(
            favoriteEpisodeIds = if (contains) favoriteEpisodeIds - episodeId else favoriteEpisodeIds + episodeId,
            favoriteToggles = favoriteToggles - operationId,
            notice = "服务暂不可用，请稍后再试",
        )
        // A removal dropped the item from the loaded list, so the list is fetched again.
        return if (!contains) state.startFavoritesRequest() else state
    }

    private fun openFavorite(item: FavoriteItem): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return loggedOut(false)
        }
        val seriesSlug = item.seriesSlug
        val subjectSlug = item.subjectSlug
        if (item.available && seriesSlug != null && subjectSlug != null) {
            val lesson = PendingLesson(seriesSlug, item.slug)
            val state = when (item.mediaType) {
                ExperienceMediaType.Audio -> openRoute(AppRoute.Audio(subjectSlug)).selectSeries(seriesSlug)
                ExperienceMediaType.Video -> openRoute(AppRoute.Episodes(seriesSlug, item.sectionSlug))
            }
            // Opening the route may not select the requested series; the lesson is then abandoned
            // with a notice.
            if (state.selectedSeriesSlug != seriesSlug) {
                return state.copy(notice = "这节课暂时不可用")
            }
            // If series detail is not loaded yet, applyPendingLesson leaves pendingLesson set so
            // it can be applied later.
            return state.copy(pendingLesson = lesson).applyPendingLesson()
        }
        return copy(notice = "这节课暂时不可用")
    }

    private fun applyPendingLesson(): ExperienceAppState {
        val lesson = this.pendingLesson ?: return this
        val content = seriesDetail.content ?: return this
        // The lesson is applied only once detail for its own series has finished loading.
        if (content.summary.slug == lesson.seriesSlug && !seriesDetail.loading) {
            // The index runs across all sections: with sections of 3 and 2 episodes, the second
            // episode of the second section is index 4.
            val index = content.sections
                .flatMap { it.episodes }
                .indexOfFirst { it.slug == lesson.episodeSlug }
            val state = copy(pendingLesson = null)
            // An episode missing from the series clears the pending lesson, so it is not retried.
            if (index < 0) {
                return state.copy(notice = "这节课暂时不可用")
            }
            return state.copy(episodeIndex = index).openEpisode(lesson.episodeSlug)
        }
        return this
    }

    private fun acceptFeedbackHistory(operationId: String, items: List<FeedbackItem>): ExperienceAppState {
        if (authState is AuthState.Authenticated && feedbackHistory.loading &&
            feedbackHistory.requestedKey == operationId
        ) {
            return copy(feedbackHistory = FeatureProjection(items, requestedKey = operationId))
        }
        return this
    }

    private fun acceptFailure(operation: String, kind: ApiFailureKind, code: String? = null): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return this
        }
        // Replies for operations that are no longer tracked are ignored, so a failure arriving
        // after its feature moved on changes nothing.
        if (!operationInFlight(operation)) {
            return this
        }
        // An expired session takes priority over every per-feature failure and ends the session,
        // whichever operation reported it.
        if (kind == ApiFailureKind.AuthExpired) {
            return sessionExpired()
        }
        // Toggle ids live only in favoriteToggles and never become favorites.requestedKey, so they
        // are checked before the when branches.
        val toggledEpisodeId = favoriteToggles[operation]
        if (toggledEpisodeId != null) {
            return revertFavoriteToggle(operation, toggledEpisodeId)
        }
        // The first matching branch wins, so each operation id should match at most one feature
        // key.
        return when {
            operation == home.requestedKey -> catalogFailed(kind)
            operation == favorites.requestedKey -> copy(
                favorites = favorites.copy(loading = false, failure = kind),
            )
            operation == tasks.requestedKey -> copy(
                tasks = tasks.copy(loading = false, failure = kind),
                notice = "服务暂不可用，请稍后再试",
            )
            operation == checkIn.requestedKey || operation == checkIn.pendingKey -> checkInFailed(operation, code)
            operation == learningSummary.requestedKey -> copy(
                learningSummary = learningSummary.copy(loading = false, failure = kind),
            )
            operation == entitlements.requestedKey -> copy(
                entitlements = entitlements.copy(loading = false, failure = kind),
            )
            // For the AI_DISABLED code the feature is marked disabled and no general notice is
            // shown; any other code leaves disabled false.
            operation == ai.consent.requestedKey -> copy(
                ai = ai.copy(
                    consent = ai.consent.copy(loading = false, failure = kind),
                    disabled = code == "AI_DISABLED",
                ),
                notice = if (code == "AI_DISABLED") null else "服务暂不可用，请稍后再试",
            )
            operation == ai.conversations.requestedKey -> copy(
                ai = ai.copy(conversations = ai.conversations.copy(loading = false, failure = kind)),
                notice = "服务暂不可用，请稍后再试",
            )
            // The null check keeps the "ai:" prefix from matching an operation when nothing is
            // pending.
            ai.pendingOperationId != null && operation == "ai:" + ai.pendingOperationId -> copy(
                ai = ai.copy(
                    pendingOperationId = null,
                    pendingCommand = null,
                    pendingReply = null,
                    retryCommand = ai.pendingCommand,
                    failure = kind,
                ),
                notice = "服务暂不可用，请稍后再试",
            )
            operation == "redeem:" + redeem.pendingOperationId -> copy(
                redeem = redeem.copy(pendingOperationId = null, failed = true, failure = kind, failureCode = code),
                notice = "服务暂不可用，请稍后再试",
            )
            // Edits are kept; the message overlay appears only on the Personal profile tab, while
            // the notice is set on any route.
            operation == profileUpdate.pendingOperationId -> copy(
                overlay = if (route == AppRoute.Profile(ProfileTab.Personal)) {
                    AppOverlay.Message("保存失败，编辑内容已保留，请重试")
                } else {
                    overlay
                },
                profileUpdate = profileUpdate.copy(pendingOperationId = null, failure = kind),
                notice = "保存失败，编辑内容已保留，请重试",
            ).refreshProfileAfterDatasetDrift(kind)
            operation == profile.requestedKey -> copy(
                profile = profile.copy(loading = false, failure = kind),
                notice = "服务暂不可用，请稍后再试",
            )
            operation == redemptions.requestedKey -> copy(
                redemptions = redemptions.copy(loading = false, failure = kind),
                notice = "服务暂不可用，请稍后再试",
            )
            operation == feedback.requestedKey -> copy(
                feedback = feedback.copy(loading = false, failure = kind),
                notice = "服务暂不可用，请稍后再试",
            )
            operation == feedbackHistory.requestedKey -> copy(
                feedbackHistory = feedbackHistory.copy(loading = false, failure = kind),
            )
            else -> this
        }
    }
}
