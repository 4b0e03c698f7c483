package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.CheckInStatus
import com.beldevia.kidclass.production.LearningSummary
import com.beldevia.kidclass.production.SUBJECT_SLUGS
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.UserProfile

data class ExperienceAppState(
    val authState: AuthState,
    val route: AppRoute,
    val routeHistory: List<AppRoute>,
    val overlay: AppOverlay,
    val pendingProtectedRoute: AppRoute?,
    val selectedSubjectSlug: String,
    val home: FeatureProjection<CatalogHome>,
    val seriesDetail: FeatureProjection<SeriesDetail>,
    val checkIn: CheckInFeatureState,
    val profile: FeatureProjection<UserProfile>,
    val profileUpdate: ProfileUpdateState,
    val redemptions: RedemptionsFeatureState,
    val learningSummary: FeatureProjection<LearningSummary>,
    val entitlements: FeatureProjection<Set<String>>,
    val effects: List<Effect> = emptyList(),
) {
    private fun scheduleRoute(destination: AppRoute): ExperienceAppState =
        when (destination) {
            is AppRoute.Questions -> startAiContext(destination.subjectSlug)
            is AppRoute.Profile ->
                when (destination.tab) {
                    ProfileTab.Personal ->
                        if (profileUpdate.command != null) {
                            this
                        } else {
                            // The personal tab always refreshes the profile.
                            val id = operationId("profile")
                            copy(
                                profile = profile.copy(loading = true, requestedKey = id, failure = null),
                                effects = effects + Effect.LoadProfile(id),
                                nextOperationOrdinal = followingOperationOrdinal(),
                            )
                        }
                    ProfileTab.Redemptions -> {
                        val id = operationId("redemptions")
                        copy(
                            redemptions = redemptions.copy(loading = true, requestedKey = id, failure = null, notice = null),
                            effects = effects + Effect.LoadRedemptions(id, null),
                            nextOperationOrdinal = followingOperationOrdinal(),
                        ).ensureProfileLoaded()
                    }
                    ProfileTab.Feedback -> ensureProfileLoaded().startFeedbackHistoryRequest()
                    // Favorites always reload on entry, unlike the other tabs, which load the
                    // profile only when it is missing.
                    ProfileTab.Favorites -> ensureProfileLoaded().startFavoritesRequest(force = true)
                    else -> ensureProfileLoaded()
                }
            AppRoute.Home -> if (home.content == null && !home.loading) startHomeRequest() else this
            else -> this
        }

    private fun ensureProfileLoaded(): ExperienceAppState =
        if (profile.content == null && !profile.loading && profileUpdate.command == null) {
            val id = operationId("profile")
            copy(
                profile = profile.copy(loading = true, requestedKey = id, failure = null),
                effects = effects + Effect.LoadProfile(id),
                nextOperationOrdinal = followingOperationOrdinal(),
            )
        } else {
            this
        }

    private fun startHomeRequest(): ExperienceAppState {
        val id = operationId("home")
        return copy(
            home = home.copy(loading = true, requestedKey = id, failure = null),
            effects = effects + Effect.LoadHome(id),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun openTasks(): ExperienceAppState {
        if (authState !is AuthState.Authenticated) return loggedOut(false)
        val subjectSlug = selectedSubjectSlug
        if (subjectSlug !in SUBJECT_SLUGS) return this
        // Tasks open only for a subject present in the loaded catalog; otherwise nothing changes.
        home.content?.subjects?.firstOrNull { it.slug == subjectSlug } ?: return this
        return startTasksRequest(subjectSlug).copy(
            overlay = AppOverlay.Tasks(subjectSlug),
            checkIn = CheckInFeatureState(),
            alert = null,
        )
    }

    private fun startCheckInRequest(): ExperienceAppState {
        if (authState !is AuthState.Authenticated || overlay !is AppOverlay.Tasks) return this
        // No load starts while one is in flight, a submit is pending, or a notice is shown.
        if (checkIn.loading || checkIn.pendingKey != null || checkIn.notice != null) return this
        val id = operationId("check-in")
        return copy(
            checkIn = checkIn.copy(
                loading = true,
                requestedKey = id,
                failure = null,
            ),
            effects = effects + Effect.LoadCheckIn(id),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun submitCheckIn(): ExperienceAppState {
        val status = checkIn.content ?: return this
        // Only a loaded, valid status that allows signing can be submitted. The submit carries the
        // day of that loaded status.
        if (authState !is AuthState.Authenticated || overlay !is AppOverlay.Tasks || !checkIn.canSign || !status.isValid()) {
            return this
        }
        val id = operationId("check-in-submit")
        return copy(
            checkIn = checkIn.copy(
                pendingKey = id,
                failure = null,
                notice = null,
            ),
            effects = effects + Effect.SubmitCheckIn(id, status.today),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun acceptCheckIn(
        operationId: String,
        value: CheckInStatus,
        submitted: Boolean,
    ): ExperienceAppState {
        if (authState !is AuthState.Authenticated || overlay !is AppOverlay.Tasks) return this
        // A response counts only if its key matches the request in flight; late or superseded
        // responses are dropped unchanged.
        if (submitted) {
            if (checkIn.pendingKey != operationId) return this
        } else if (!checkIn.loading || checkIn.requestedKey != operationId) {
            return this
        }
        if (!value.isValid()) return checkInFailed(operationId, "INVALID_RESPONSE")
        // A submit response must show today as signed and the same day as the loaded status;
        // anything else is a failure, not a success.
        if (submitted && !value.signedToday) return checkInFailed(operationId, "INVALID_RESPONSE")
        if (submitted && value.today != checkIn.content?.today) return checkInFailed(operationId, "INVALID_RESPONSE")
        val notice =
            if (submitted) {
                if (value.awardedPoints > 0) {
                    "本轮已签到 ${value.completedDays} 天\n${value.awardedPoints} 大有币已到账"
                } else {
                    "今日签到已完成\n本轮已签到 ${value.completedDays} 天"
                }
            } else {
                // A plain reload keeps the current notice rather than clearing it.
                checkIn.notice
            }
        val updatedSummary =
            if (submitted) {
                learningSummary.content?.copy(pointsBalance = value.pointsBalance)
            } else {
                null
            }
        return copy(
            checkIn =
                CheckInFeatureState(
                    content = value,
                    notice = notice,
                ),
            learningSummary = if (submitted) FeatureProjection(content = updatedSummary) else learningSummary,
        )
    }

    private fun checkInFailed(
        operationId: String,
        code: String,
    ): ExperienceAppState {
        val stable =
            checkIn.copy(
                loading = false,
                requestedKey = null,
                pendingKey = null,
                failure =
                    if (operationId == checkIn.pendingKey) {
                        "签到未确认，请重新读取后再试"
                    } else {
                        "签到暂时不可用，请重试"
                    },
            )
        // When the date changed, the stale status is discarded and a fresh load starts instead of
        // showing an error.
        return if (code == "CHECKIN_DATE_CHANGED") {
            copy(checkIn = CheckInFeatureState()).startCheckInRequest()
        } else {
            copy(checkIn = stable)
        }
    }

    private fun startLearningSummaryRequest(): ExperienceAppState {
        if (authState !is AuthState.Authenticated || learningSummary.loading) return this
        val id = operationId("summary")
        return copy(
            learningSummary = learningSummary.copy(loading = true, requestedKey = id, failure = null),
            effects = effects + Effect.LoadLearningSummary(id),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun acceptLearningSummary(
        operationId: String,
        value: LearningSummary,
    ): ExperienceAppState {
        if (authState !is AuthState.Authenticated || !learningSummary.loading || learningSummary.requestedKey != operationId) {
            return this
        }
        return copy(
            learningSummary = FeatureProjection(
                content = value,
                requestedKey = operationId,
            ),
        )
    }

    private fun syncLearningProgress(): ExperienceAppState =
        if (authState is AuthState.Authenticated) {
            copy(effects = effects + Effect.SyncLearningProgress)
        } else {
            this
        }

    private fun startEntitlementsRequest(): ExperienceAppState {
        if (authState !is AuthState.Authenticated || entitlements.loading) return this
        val id = operationId("entitlements")
        return copy(
            entitlements = entitlements.copy(
                loading = true,
                requestedKey = id,
                failure = null,
            ),
            effects = effects + Effect.LoadEntitlements(id),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun acceptEntitlements(
        operationId: String,
        seriesIds: Set<String>,
    ): ExperienceAppState {
        if (authState !is AuthState.Authenticated || !entitlements.loading || entitlements.requestedKey != operationId) {
            return this
        }
        // Series availability is recomputed against the new entitlement set.
        return copy(entitlements = FeatureProjection(seriesIds, requestedKey = operationId)).resolveSeriesAvailability()
    }

    private fun resolveSeriesAvailability(): ExperienceAppState {
        val resolved = seriesDetail.content ?: return this
        return copy(
            seriesDetail = seriesDetail.copy(
                content = resolved.withResolvedAvailability(entitlements.content),
            ),
        )
    }

    private fun retryTasks(): ExperienceAppState {
        // Without a tasks overlay there is nothing to retry, even when logged out.
        val subjectSlug = (overlay as? AppOverlay.Tasks)?.subjectSlug ?: return this
        if (authState !is AuthState.Authenticated) return loggedOut(false)
        return startTasksRequest(subjectSlug)
    }

    private fun startTasksRequest(subjectSlug: String): ExperienceAppState {
        val id = operationId("tasks")
        return copy(
            tasks = FeatureProjection(loading = true, requestedKey = id),
            effects = listOf(Effect.LoadTasks(id, subjectSlug)),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun acceptHome(
        operationId: String,
        value: CatalogHome,
    ): ExperienceAppState {
        if (authState !is AuthState.Authenticated || !home.loading || home.requestedKey != operationId) return this
        val slugs = value.subjects.map { it.slug }
        // The catalog must list exactly SUBJECT_SLUGS in the same order; a missing, extra or
        // reordered subject is treated as an invalid response.
        if (slugs != SUBJECT_SLUGS) return catalogFailed(ApiFailureKind.InvalidResponse)
        val pending = pendingProtectedRoute
        // A protected route that is waiting for the catalog decides the subject, if it names one.
        val protectedSubject =
            when (pending) {
                is AppRoute.Audio -> pending.subjectSlug
                is AppRoute.Video -> pending.subjectSlug
                is AppRoute.Questions -> pending.subjectSlug
                is AppRoute.Episodes -> value.series.singleOrNull { it.slug == pending.seriesSlug }?.subjectSlug
                else -> null
            }
        val isProtected =
            pending is AppRoute.Audio || pending is AppRoute.Video ||
                pending is AppRoute.Questions || pending is AppRoute.Episodes
        // Every protected route must resolve to a subject in this catalog, so a null subject also
        // fails here.
        if (isProtected && protectedSubject !in slugs) return catalogFailed(ApiFailureKind.InvalidResponse)
        // Subject precedence: the pending route's subject, then the current selection if still
        // listed, then the first listed subject. An empty list fails the catalog.
        val subjectSlug =
            protectedSubject
                ?: selectedSubjectSlug.takeIf { it in slugs && it in SUBJECT_SLUGS }
                ?: slugs.firstOrNull { it in SUBJECT_SLUGS }
                ?: return catalogFailed(ApiFailureKind.InvalidResponse)
        val nextRoute =
            if (pending == null) {
                // Loading and Error only stand in while the catalog is missing, so a first load
                // lands on Home.
                if (route != AppRoute.Loading && route != AppRoute.Error) route else AppRoute.Home
            } else {
                pending
            }
        val loaded =
            copy(
                route = nextRoute,
                routeHistory = if (pending != null && nextRoute != AppRoute.Home) listOf(AppRoute.Home) else routeHistory,
                pendingProtectedRoute = null,
                selectedSubjectSlug = subjectSlug,
                home = FeatureProjection(value, requestedKey = operationId),
                alert = null,
            )
        // Home needs no scheduling because this state already holds its content.
        return if (pending != null && pending != AppRoute.Home) loaded.scheduleRoute(pending) else loaded
    }

    private fun catalogFailed(kind: ApiFailureKind): ExperienceAppState {
        if (authState !is AuthState.Authenticated) return this
        val failed = home.copy(loading = false, failure = kind)
        // Without any catalog the app routes to Error. With an earlier catalog it stays on the
        // current route and only shows the alert.
        return if (failed.content == null) {
            copy(
                home = failed,
                route = AppRoute.Error,
                alert = "课程目录暂不可用，请稍后再试",
            )
        } else {
            copy(
                home = failed,
                alert = "课程目录暂不可用，请稍后再试",
            )
        }
    }

    private fun retryCatalog(): ExperienceAppState {
        if (authState !is AuthState.Authenticated) return loggedOut(false)
        // The Loading route is shown only when there is no catalog to display during the retry.
        return copy(route = if (home.content == null) AppRoute.Loading else route, alert = null).startHomeRequest()
    }
}
