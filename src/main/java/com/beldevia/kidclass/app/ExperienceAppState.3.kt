package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.AuthFailureMessages
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.SUBJECT_SLUGS
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.SeriesSummary

data class ExperienceAppState(
    val authState: AuthState,
    val route: AppRoute,
    val routeHistory: List<AppRoute>,
    val overlay: AppOverlay,
    val pendingProtectedRoute: AppRoute?,
    val selectedSubjectSlug: String?,
    val selectedSeriesSlug: String?,
    val selectedEpisodeIndex: Int,
    val home: FeatureProjection<CatalogHome>,
    val seriesDetail: FeatureProjection<SeriesDetail>,
    val message: String?,
    val effects: List<Effect>,
) {
    private fun acceptAuth(result: AuthState): ExperienceAppState = when (result) {
        AuthState.Restoring -> copy(
            authState = result,
            route = AppRoute.Loading,
            overlay = AppOverlay.None,
            message = null,
        )
        // Keep an earlier pending route. Otherwise remember the current one if it is protected, so
        // it can be reopened after login.
        AuthState.LoggedOut -> loggedOut(false).copy(
            pendingProtectedRoute = pendingProtectedRoute ?: route.takeIf(::isProtected),
        )
        AuthState.Revoked -> loggedOut(false).copy(
            pendingProtectedRoute = pendingProtectedRoute ?: route.takeIf(::isProtected),
            message = "登录已失效：这个账号可能刚在另一台设备登录，请重新登录",
        )
        AuthState.RequestingCode -> copy(authState = result, route = AppRoute.Login, message = null)
        is AuthState.AwaitingCode -> copy(
            authState = result,
            route = AppRoute.Login,
            resendVisible = true,
            resendTicks = result.expiresInSeconds.coerceIn(0, 60),
            message = null,
        )
        AuthState.Verifying -> copy(authState = result, route = AppRoute.Login, message = null)
        AuthState.Authenticated -> copy(
            authState = result,
            route = AppRoute.Loading,
            // Home is the default landing route, so it is not kept as pending.
            pendingProtectedRoute = (pendingProtectedRoute ?: AppRoute.Home).takeIf { target -> target != AppRoute.Home },
            routeHistory = emptyList(),
            overlay = AppOverlay.None,
            debug = "",
            resendVisible = false,
            resendTicks = 0,
            message = null,
        ).startHomeRequest()

        is AuthState.Failed -> {
            // Only known messages are shown as they are. Any other failure text is replaced by a
            // generic notice in both the auth state and the message.
            val verbatimAuthFailure =
                result.message in AuthFailureMessages.VERBATIM
            copy(
                authState = AuthState.Failed(
                    if (verbatimAuthFailure) result.message else "登录服务暂不可用，请稍后再试",
                ),
                route = AppRoute.Login,
                overlay = AppOverlay.None,
                message = if (verbatimAuthFailure) result.message else "登录服务暂不可用，请稍后再试",
            )
        }
    }

    private fun selectSubject(slug: String, scheduleQuestions: Boolean = true): ExperienceAppState {
        val available = home.content?.subjects?.map { subject -> subject.slug }.orEmpty()
        // This does nothing when the slug is unknown, absent from the loaded home, or already
        // selected. So before home loads, nothing can be selected.
        if (slug !in SUBJECT_SLUGS || slug !in available || slug == selectedSubjectSlug) return this
        // Subject-scoped routes are rebuilt for the new subject. Other routes stay as they are.
        val contextualRoute = when (route) {
            is AppRoute.Audio -> AppRoute.Audio(slug)
            is AppRoute.Video -> AppRoute.Video(slug)
            is AppRoute.Questions -> AppRoute.Questions(slug)
            else -> route
        }
        val changedQuestionContext = route is AppRoute.Questions
        val invalidated = if (changedQuestionContext) invalidateAiContext() else this
        val selected = invalidated.copy(
            selectedSubjectSlug = slug,
            selectedSeriesSlug = null,
            selectedSeriesIndex = 0,
            selectedEpisodeIndex = 0,
            seriesDetail = FeatureProjection(),
            seriesRequestContext = null,
            tasks = FeatureProjection(),
            route = contextualRoute,
            overlay = AppOverlay.None,
            message = null,
        )
        // Callers that navigate themselves pass false, so the route is scheduled only once.
        return if (changedQuestionContext && scheduleQuestions) selected.scheduleRoute(contextualRoute) else selected
    }

    private fun openRoute(destination: AppRoute): ExperienceAppState {
        // A protected route opened while signed out leads to the logged-out state and is
        // remembered for after login.
        if (isProtected(destination) && authState !is AuthState.Authenticated) {
            return loggedOut(false).copy(pendingProtectedRoute = destination)
        }
        return when (destination) {
            is AppRoute.Audio -> openMediaRoute(destination.subjectSlug, "audio", destination)
            is AppRoute.Video -> openMediaRoute(destination.subjectSlug, "video", destination)
            is AppRoute.Questions -> openSubjectRoute(destination.subjectSlug, destination)
            is AppRoute.Episodes -> openSeriesRoute(destination)
            // Login is ignored once authenticated.
            AppRoute.Login -> if (authState is AuthState.Authenticated) this else navigate(destination)
            else -> navigate(destination).scheduleRoute(destination)
        }
    }

    private fun openSubjectRoute(slug: String, destination: AppRoute): ExperienceAppState {
        val available = home.content?.subjects?.map { subject -> subject.slug }.orEmpty()
        if (slug !in SUBJECT_SLUGS || slug !in available) return this
        val subjectScoped = if (slug == selectedSubjectSlug) this else selectSubject(slug, scheduleQuestions = false)
        return subjectScoped.navigate(destination).scheduleRoute(destination)
    }

    private fun openMediaRoute(slug: String, contentKind: String, destination: AppRoute): ExperienceAppState {
        val available = home.content?.subjects?.map { subject -> subject.slug }.orEmpty()
        if (slug !in SUBJECT_SLUGS || slug !in available) return this
        // Series are resolved after the subject switch, so mediaSeries filters by the new subject.
        var state = (if (slug == selectedSubjectSlug) this else selectSubject(slug, scheduleQuestions = false))
            .navigate(destination)
        val series = state.mediaSeries(contentKind)
        // Keep the selected series when it belongs to this media list, otherwise fall back to the first one.
        val target = series.firstOrNull { candidate -> candidate.slug == state.selectedSeriesSlug }?.slug
            ?: series.firstOrNull()?.slug
            ?: return state.copy(
                selectedSeriesSlug = null,
                selectedSeriesIndex = 0,
                selectedEpisodeIndex = 0,
                seriesDetail = FeatureProjection(),
                seriesRequestContext = null,
            )
        state = state.selectSeries(target)
        return state
    }

    private fun selectSeries(slug: String): ExperienceAppState {
        // The content kind comes from the current route. On Episodes it comes from the series
        // itself, and a missing or duplicated slug leaves the state unchanged.
        val contentKind = when (route) {
            is AppRoute.Audio -> "audio"
            is AppRoute.Video -> "video"
            is AppRoute.Episodes -> home.content?.series
                ?.singleOrNull { candidate -> candidate.slug == slug }
                ?.contentKind
            else -> null
        } ?: return this
        val index = mediaSeries(contentKind).indexOfFirst { series -> series.slug == slug }
        if (index < 0) return this
        val loaded = seriesDetail.content?.summary
        // The requested series is already loaded for the selected subject, so no new request is needed.
        val sameTransport = seriesDetail.requestedKey == slug &&
            loaded?.slug == slug &&
            loaded?.subjectSlug == selectedSubjectSlug
        val switched = copy(
            selectedSeriesSlug = slug,
            selectedSeriesIndex = index,
            selectedEpisodeIndex = if (selectedSeriesSlug != slug) 0 else selectedEpisodeIndex,
            message = null,
        )
        return if (sameTransport) {
            // Nothing is requested, so any in-flight request context is dropped.
            switched.copy(seriesRequestContext = null)
        } else {
            switched.startSeriesRequest(slug)
        }
    }

    private fun startSeriesRequest(slug: String): ExperienceAppState {
        // Each request gets a fresh id and advances the operation ordinal. Its context records the
        // subject and route at request time.
        val requestId = operationId("series")
        return copy(
            seriesDetail = FeatureProjection(requestedKey = slug, loading = true),
            seriesRequestContext = SeriesRequestContext(
                id = requestId,
                slug = slug,
                subjectSlug = selectedSubjectSlug,
                route = route,
            ),
            effects = effects + Effect.LoadSeries(requestId, slug),
            operationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun selectEpisode(index: Int): ExperienceAppState {
        // Episodes are numbered across sections in section order, then episode order. Without
        // loaded detail the list is empty and any index is ignored.
        val episodes = seriesDetail.content?.sections
            ?.sortedBy { section -> section.sortOrder }
            ?.flatMap { section ->
                section.episodes.sortedBy { episode -> episode.sortOrder }
            }.orEmpty()
        return if (index in episodes.indices) copy(selectedEpisodeIndex = index, message = null) else this
    }

    /**
     * The result is empty until home content is loaded. Indices into it follow sortOrder.
     */
    private fun mediaSeries(contentKind: String): List<SeriesSummary> =
        home.content?.series
            ?.filter { series ->
                series.subjectSlug == selectedSubjectSlug && series.contentKind == contentKind
            }
            ?.sortedBy { series -> series.sortOrder }
            .orEmpty()

    private fun openSeriesRoute(destination: AppRoute.Episodes): ExperienceAppState {
        // A missing or duplicated series slug leaves the state unchanged.
        val series = home.content?.series
            ?.singleOrNull { summary -> summary.slug == destination.seriesSlug }
            ?: return this
        val subjectScoped = if (
            series.subjectSlug == selectedSubjectSlug
        ) {
            this
        } else {
            selectSubject(series.subjectSlug, scheduleQuestions = false)
        }
        // Navigating first matters: selectSeries derives the content kind from the Episodes route.
        return subjectScoped.navigate(destination).selectSeries(destination.seriesSlug)
    }

    private fun navigate(
        destination: AppRoute,
        routeEffects: List<Effect> = emptyList(),
    ): ExperienceAppState {
        // Reopening the current route leaves the history unchanged, so repeated opens do not stack
        // duplicate back entries.
        val history = if (destination == route) routeHistory else routeHistory + route
        var state = invalidateSeriesRequestWhenLeaving(destination)
        // state.route is still the route being left, so AI context is invalidated whenever the
        // user navigates away from or within Questions.
        if (state.route is AppRoute.Questions) {
            state = state.invalidateAiContext()
        } else if (overlay is AppOverlay.Tasks) {
            state = state.copy(
                tasks = FeatureProjection(),
            )
        }
        // Pending effects are replaced by routeEffects rather than appended, so any effect queued
        // before navigation is dropped.
        return state.copy(
            route = destination,
            routeHistory = history,
            overlay = AppOverlay.None,
            message = null,
            effects = routeEffects,
        )
    }

}
