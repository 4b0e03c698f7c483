/*
 * Drives the app's login, navigation, catalog, series, tasks, check-in, AI questions, redemption,
 * profile, feedback and favorites from one immutable state value. UI actions and the results of
 * queued work both arrive as events through reduce. Each handler returns a new state, and its only
 * output besides data is the effects list, which has to be run outside the reducer. Most flows
 * begin in a start or submit helper that stamps an operation id and a loading or pending marker.
 * They end in the matching accept helper, or in acceptFailure, which finds the owning feature by
 * comparing that id. The catalog loaded by acceptHome gates subject, series and question
 * navigation, while logout and session expiry wipe feature data through clearedBusinessState. The
 * top-level functions at the end check task payloads, count code points and resolve episode
 * availability from access policy and entitlements.
 */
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
import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.ClientUpdateCheck
import com.beldevia.kidclass.production.normalizeMainlandPhone
import com.beldevia.kidclass.production.requireOtpCode
import com.beldevia.kidclass.production.AuthFailureMessages
import com.beldevia.kidclass.production.SUBJECT_SLUGS
import com.beldevia.kidclass.production.SeriesSummary
import com.beldevia.kidclass.production.CheckInStatus
import com.beldevia.kidclass.production.AiConsent
import com.beldevia.kidclass.production.AskAi
import com.beldevia.kidclass.production.GrantAiConsent
import com.beldevia.kidclass.production.SubjectSummary
import com.beldevia.kidclass.production.newAiQuestionIdempotencyKey
import com.beldevia.kidclass.production.AiAnswer
import com.beldevia.kidclass.production.AiConversation
import com.beldevia.kidclass.production.RedeemCode
import com.beldevia.kidclass.production.RedeemReceipt
import com.beldevia.kidclass.production.RedemptionPage
import com.beldevia.kidclass.production.UpdateProfile
import com.beldevia.kidclass.production.ExperienceMediaType
import com.beldevia.kidclass.production.CourseAvailability
import com.beldevia.kidclass.production.EpisodeMediaSource
import com.beldevia.kidclass.production.ProductionMediaContract
import com.beldevia.kidclass.production.SeriesSection
import com.beldevia.kidclass.production.EpisodeAccessPolicy
import com.beldevia.kidclass.production.EpisodeDetail

/**
 * Only authState and route lack defaults, so a starting state needs just those two. Every change
 * goes through copy(), which keeps all other fields as they were.
 *
 * App state with the reducer that turns each event into the next state, together with the request and
 * verification helpers for phone login and the one-time code.
 *
 * Reducer state: each transition returns a new copy. Each started request gets an operation id,
 * records it, advances nextOperationOrdinal and queues an effect. A response is applied only if its id
 * still matches the recorded one; otherwise the state comes back unchanged, so late or superseded
 * replies are dropped.
 *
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
    val selectedSubjectSlug: String = DEFAULT_SUBJECT,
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
    val nextOperationOrdinal: Long = 1L,
) {
    // The returned state's effects hold only what this one event queued, so they must be taken
    // from the result before the next reduce call wipes them. Handlers that build their effects
    // with listOf instead of effects + … replace anything queued earlier in the same reduction.
    fun reduce(event: Event): ExperienceAppState {
        // Effects from the previous reduction are dropped before the event is applied.
        return with(copy(effects = emptyList())) {
            // Each branch works on the receiver whose effects are already cleared. A stale or
            // rejected response therefore comes back as that receiver with nothing queued, not as
            // the original state.
            when (event) {
                Event.RefreshLearningSummary -> startLearningSummaryRequest()

                is Event.LearningSummaryLoaded -> acceptLearningSummary(event.operationId, event.summary)

                // Both requests start in this order and take consecutive ids. With
                // nextOperationOrdinal 3 they become "entitlements:3" and "favorites:4". Favorites
                // is started without force, so a favorites load already in flight is left alone.
                Event.RefreshEntitlements -> startEntitlementsRequest().startFavoritesRequest()

                // Only queues SyncLearningProgress, and only when authenticated. No operation id
                // is issued and no reply is matched for it here.
                Event.RefreshLearningProgress -> syncLearningProgress()

                is Event.EntitlementsLoaded -> acceptEntitlements(event.operationId, event.seriesIds)

                is Event.ClientUpdateChecked -> copy(clientUpdate = (event.check as? ClientUpdateCheck.Available)?.update)

                // Only marks the prompt as seen; clientUpdate itself stays set.
                Event.DismissClientUpdate -> copy(clientUpdateSeen = true)

                // Marks the prompt as seen, like dismissal, and additionally queues
                // OpenClientUpdate.
                Event.OpenClientUpdate -> copy(
                    clientUpdateSeen = true,
                    effects = effects + Effect.OpenClientUpdate,
                )

                is Event.PhoneChanged -> copy(phone = event.value.filter(Char::isDigit).take(11), message = null)

                is Event.CodeChanged -> copy(code = event.value.filter(Char::isDigit).take(6), message = null)

                // See requestCode. Input is already limited to digits by PhoneChanged, so
                // "138-0013 8000" is held as "13800138000" before normalization.
                Event.RequestCode -> requestCode()

                // Keeps the phone digits and authState but forgets the typed code and the
                // requested flag. After this, verifyCode refuses until a new code is requested,
                // unless authState is still AwaitingCode.
                Event.EditPhone -> copy(
                    code = "",
                    codeRequested = false,
                    message = null,
                )

                // See verifyCode. CodeChanged keeps at most six digits, so requireOtpCode sees
                // only digit strings.
                Event.VerifyCode -> verifyCode()

                is Event.AuthResult -> acceptAuth(event.state)

                is Event.SelectSubject -> selectSubject(event.slug)

                is Event.SelectSeries -> selectSeries(event.slug)

                is Event.SelectEpisode -> selectEpisode(event.index)

                is Event.OpenRoute -> openRoute(event.route)

                // Opening the tasks overlay also starts from a blank check-in state. The check-in
                // data is then loaded separately through RefreshCheckIn.
                Event.OpenTasks -> openTasks()

                // Reuses the subject of the open Tasks overlay and does nothing when no Tasks
                // overlay is showing.
                Event.RetryTasks -> retryTasks()

                // Loads check-in status only inside the Tasks overlay; the guards are in
                // startCheckInRequest.
                Event.RefreshCheckIn -> startCheckInRequest()

                Event.SubmitCheckIn -> submitCheckIn()

                // Only the check-in notice is cleared; the top-level message is left as is.
                Event.DismissCheckInNotice -> copy(checkIn = checkIn.copy(notice = null))

                is Event.CheckInLoaded -> acceptCheckIn(event.operationId, event.status, submitted = false)

                is Event.CheckInCompleted -> acceptCheckIn(event.operationId, event.status, submitted = true)

                is Event.HomeLoaded -> acceptHome(event.operationId, event.home)

                is Event.CatalogFailed -> acceptFailure(event.operationId, ApiFailureKind.Unavailable)

                // Retries the catalog. The route moves to Loading only when no catalog content is
                // cached; otherwise the current screen stays.
                Event.RetryCatalog -> retryCatalog()

                is Event.SeriesLoaded -> acceptSeries(event.operationId, event.requestedSlug, event.detail)

                is Event.SeriesFailed -> acceptSeriesFailure(event.operationId, event.requestedSlug, event.kind)

                is Event.TasksLoaded -> acceptTasks(event.operationId, event.requestedSubject, event.tasks)

                is Event.AiConsentLoaded -> acceptAiConsent(event.operationId, event.consent)

                is Event.AiAnswered -> acceptAiAnswer(event.operationId, event.answer)

                is Event.AiConversationsLoaded -> acceptAiConversations(
                    event.operationId,
                    event.childProfileId,
                    event.conversations,
                )

                // Grants consent only when the consent content is loaded, not yet granted and not
                // loading; see grantAiConsent.
                Event.GrantAiConsent -> grantAiConsent()

                // Picks the first failed or missing AI resource and restarts it; the order of
                // checks is in retryAi.
                Event.RetryAi -> retryAi()

                is Event.SubmitAiQuestion -> submitAiQuestion(event.text)

                // Also drops failedCommand, after which retryAi can no longer resend the failed
                // question.
                Event.ClearAiFailure -> copy(ai = ai.copy(failure = null, failedCommand = null), message = null)

                is Event.SubmitRedeem -> submitRedeem(event.code)

                // Resends the held redeem command with its original idempotency key, and only
                // after a failure.
                Event.RetryRedeem -> retryRedeem()

                is Event.RedeemSucceeded -> acceptRedeem(event.operationId, event.idempotencyKey, event.receipt)

                is Event.ProfileLoaded -> acceptProfile(event.operationId, event.profile)

                is Event.SubmitProfile -> submitProfile(event.command)

                // Resends the held profile edit, and only on the personal tab after a failure.
                Event.RetryProfileUpdate -> retryProfileUpdate()

                is Event.ProfileUpdated -> acceptProfileUpdate(event.operationId, event.profile)

                // Fetches the next redemptions page using the cursor from the last merged page.
                Event.LoadMoreRedemptions -> loadMoreRedemptions()

                // Retries the redemptions page that failed, using the cursor that was requested.
                Event.RetryRedemptions -> retryRedemptions()

                is Event.RedemptionsLoaded -> acceptRedemptions(event.operationId, event.page, event.cursor)

                is Event.SubmitFeedback -> submitFeedback(event.command)

                // Resends the kept feedback draft after a failed submission.
                Event.RetryFeedback -> retryFeedback()

                is Event.FeedbackSubmitted -> acceptFeedback(event.operationId, event.receipt)

                is Event.FeedbackHistoryLoaded -> acceptFeedbackHistory(event.operationId, event.items)

                // Forcing issues a fresh id even while a favorites load is in flight. The older
                // reply then no longer matches favorites.requestedKey and is ignored.
                Event.RefreshFavorites -> startFavoritesRequest(force = true)

                is Event.ToggleFavorite -> toggleFavorite(event.episodeId)

                is Event.FavoritesLoaded -> acceptFavorites(event.operationId, event.items)

                is Event.FavoriteChanged -> acceptFavoriteChange(event.operationId, event.episodeId, event.favored)

                is Event.OpenFavorite -> openFavorite(event.item)

                is Event.ApiFailed -> acceptFailure(event.operation, event.kind, event.code)

                is Event.OpenEpisode -> openEpisode(event.slug)

                // Dismisses overlays before popping history; see goBack.
                Event.Back -> goBack()

                // Shows the same overlay and message as an unplayable episode. The route is not
                // changed.
                Event.PlaybackAuthorizationFailed -> stableEpisodeError()

                // The only path in this reducer that queues Effect.Logout; every other logout here
                // passes withEffect = false.
                Event.Logout -> loggedOut(withEffect = true)
            }
        }
    }

    // Requests a code by normalizing the typed phone through normalizeMainlandPhone and queuing
    // RequestOtp with the normalized number. An IllegalArgumentException from normalization
    // becomes a user message instead of a request. No countdown happens here: cooldownSeconds is
    // only set by AwaitingCode results and reset on login or logout.
    private fun requestCode(): ExperienceAppState {
        // A new code is only requested when no cooldown is running and no request or verification is in flight.
        if (cooldownSeconds <= 0 && authState !is AuthState.RequestingCode && authState !is AuthState.Verifying) {
            val normalizedPhone = try {
                normalizeMainlandPhone(phone)
            } catch (e: IllegalArgumentException) {
                return copy(message = "请输入正确的中国大陆手机号")
            }
            return copy(
                authState = AuthState.RequestingCode,
                message = null,
                effects = listOf(Effect.RequestOtp(normalizedPhone)),
            )
        }
        // A running cooldown or an in-flight request or verification ignores the event silently,
        // without setting a message.
        return this
    }

    // Checks run in a fixed order: in-flight verification, phone format, code format via
    // requireOtpCode, and then whether a code was requested. A bad phone is therefore reported
    // before a short code. Only when all pass is VerifyOtp queued with the normalized phone and
    // the checked code.
    private fun verifyCode(): ExperienceAppState {
        // reduce has already emptied effects, so a second verify while one is running returns the
        // state with nothing queued.
        if (authState is AuthState.Verifying) {
            return copy(effects = emptyList())
        }
        val normalizedPhone = try {
            normalizeMainlandPhone(phone)
        } catch (e: IllegalArgumentException) {
            return copy(message = "请输入正确的中国大陆手机号")
        }
        val otpCode = try {
            requireOtpCode(code)
        } catch (e: IllegalArgumentException) {
            return copy(message = "请输入 6 位短信验证码")
        }
        // codeRequested is set by AwaitingCode results and cleared by EditPhone, logout and
        // successful login. An AwaitingCode authState alone also allows verification.
        if (!codeRequested && authState !is AuthState.AwaitingCode) {
            return copy(message = "请先获取短信验证码")
        }
        return copy(
            authState = AuthState.Verifying,
            message = null,
            effects = listOf(Effect.VerifyOtp(normalizedPhone, otpCode)),
        )
    }

    // Maps each auth result onto route and login fields. In the LoggedOut and Revoked branches,
    // the arguments of the trailing copy are read from the state before logout, because the
    // receiver of the enclosing function is used.
    private fun acceptAuth(result: AuthState): ExperienceAppState = when (result) {
        // Only switches to the Loading screen; feature data and history are left as they are.
        AuthState.Restoring -> copy(
            authState = result,
            route = AppRoute.Loading,
            overlay = AppOverlay.None,
            message = null,
        )
        // Remembers where the user was: an existing pendingProtectedRoute wins, otherwise the
        // current route if it is protected. For example, being on a Profile route when the session
        // ends lands on Login with that Profile route pending.
        AuthState.LoggedOut -> loggedOut(false).copy(
            pendingProtectedRoute = pendingProtectedRoute ?: route.takeIf { it.isProtected() },
        )
        // Same as LoggedOut, but the user also sees SESSION_REVOKED.
        AuthState.Revoked -> loggedOut(false).copy(
            pendingProtectedRoute = pendingProtectedRoute ?: route.takeIf { it.isProtected() },
            message = SESSION_REVOKED,
        )
        // Keeps the user on Login while the code request runs.
        AuthState.RequestingCode -> copy(authState = result, route = AppRoute.Login, message = null)
        is AuthState.AwaitingCode -> copy(
            authState = result,
            route = AppRoute.Login,
            codeRequested = true,
            cooldownSeconds = result.expiresInSeconds.coerceIn(0, 60),
            message = null,
        )
        // Keeps the user on Login while verification runs.
        AuthState.Verifying -> copy(authState = result, route = AppRoute.Login, message = null)
        // Starts the catalog request right away, and acceptHome later moves to the pending route
        // or Home. A pending Redeem survives this step, while a null pending route becomes Home
        // and is then dropped by takeIf, leaving null.
        AuthState.Authenticated -> copy(
            authState = result,
            route = AppRoute.Loading,
            // Home is the default landing route, so it is not kept as pending.
            pendingProtectedRoute = (pendingProtectedRoute ?: AppRoute.Home).takeIf { target -> target != AppRoute.Home },
            routeHistory = emptyList(),
            overlay = AppOverlay.None,
            codeRequested = false,
            cooldownSeconds = 0,
            message = null,
        ).startHomeRequest()

        is AuthState.Failed -> {
            // Only messages in AuthFailureMessages.VERBATIM reach the user unchanged. Any other
            // text is replaced with LOGIN_FAILURE in both the stored Failed state and the visible
            // message.
            val verbatimAuthFailure =
                result.message in AuthFailureMessages.VERBATIM
            copy(
                authState = AuthState.Failed(
                    if (verbatimAuthFailure) result.message else LOGIN_FAILURE,
                ),
                route = AppRoute.Login,
                overlay = AppOverlay.None,
                message = if (verbatimAuthFailure) result.message else LOGIN_FAILURE,
            )
        }
    }

    // A subject change needs a slug that is in SUBJECT_SLUGS, present in the loaded catalog and
    // different from the current one. It then resets series, episode and tasks selection and
    // rewrites subject-scoped routes. For example, Audio("x") becomes Audio("y"), while Home stays
    // Home. scheduleQuestions = false lets callers that navigate and schedule afterwards avoid
    // starting the AI consent load twice.
    private fun selectSubject(slug: String, scheduleQuestions: Boolean = true): ExperienceAppState {
        val available = home.content?.subjects?.map { subject -> subject.slug }.orEmpty()
        if (slug !in SUBJECT_SLUGS || slug !in available || slug == selectedSubjectSlug) return this
        val contextualRoute = when (route) {
            is AppRoute.Audio -> AppRoute.Audio(slug)
            is AppRoute.Video -> AppRoute.Video(slug)
            is AppRoute.Questions -> AppRoute.Questions(slug)
            else -> route
        }
        // Only the Questions route ties the AI context to a subject, so only there is that context
        // discarded and, unless the caller defers it, rebuilt for the new subject.
        val changedQuestionContext = route is AppRoute.Questions
        val invalidated = if (changedQuestionContext) invalidateAiContext() else this
        val selected = invalidated.copy(
            selectedSubjectSlug = slug,
            selectedSeriesSlug = null,
            selectedSeriesIndex = 0,
            selectedEpisodeIndex = 0,
            seriesDetail = FeatureProjection(),
            activeSeriesRequest = null,
            tasks = FeatureProjection(),
            route = contextualRoute,
            overlay = AppOverlay.None,
            message = null,
        )
        return if (changedQuestionContext && scheduleQuestions) selected.scheduleRoute(contextualRoute) else selected
    }

    // Protected destinations need an authenticated session. Otherwise the state is logged out with
    // the destination remembered, and acceptHome opens it after the next login. Subject and series
    // routes go through their own helpers. Other routes navigate and then schedule their data, in
    // that order.
    private fun openRoute(destination: AppRoute): ExperienceAppState {
        if (destination.isProtected() && authState !is AuthState.Authenticated) {
            return loggedOut(false).copy(pendingProtectedRoute = destination)
        }
        return when (destination) {
            is AppRoute.Audio -> openMediaRoute(destination.subjectSlug, "audio", destination)
            is AppRoute.Video -> openMediaRoute(destination.subjectSlug, "video", destination)
            is AppRoute.Questions -> openSubjectRoute(destination.subjectSlug, destination)
            is AppRoute.Episodes -> openSeriesRoute(destination)
            // Opening Login while already authenticated is ignored.
            AppRoute.Login -> if (authState is AuthState.Authenticated) this else navigate(destination)
            else -> navigate(destination).scheduleRoute(destination)
        }
    }

    // The subject is switched first with scheduling deferred, then navigate and scheduleRoute run.
    // The order matters because navigate replaces the effects list, which would drop anything
    // scheduled before it.
    private fun openSubjectRoute(slug: String, destination: AppRoute): ExperienceAppState {
        val available = home.content?.subjects?.map { subject -> subject.slug }.orEmpty()
        if (slug !in SUBJECT_SLUGS || slug !in available) return this
        val subjectScoped = if (slug == selectedSubjectSlug) this else selectSubject(slug, scheduleQuestions = false)
        return subjectScoped.navigate(destination).scheduleRoute(destination)
    }

    // contentKind is compared with each series' contentKind, for example "audio". After the
    // subject switch and navigation, a series is picked and its detail loaded. If the subject has
    // no series of that kind, selection and detail are cleared and nothing is requested.
    private fun openMediaRoute(slug: String, contentKind: String, destination: AppRoute): ExperienceAppState {
        val available = home.content?.subjects?.map { subject -> subject.slug }.orEmpty()
        if (slug !in SUBJECT_SLUGS || slug !in available) return this
        val state = (if (slug == selectedSubjectSlug) this else selectSubject(slug, scheduleQuestions = false))
            .navigate(destination)
        // Read from the navigated state, so the list is filtered by the subject just selected.
        val series = state.mediaSeries(contentKind)
        // Keep the selected series when it belongs to this media list, otherwise fall back to the first one.
        val target = series.firstOrNull { candidate -> candidate.slug == state.selectedSeriesSlug }?.slug
            ?: series.firstOrNull()?.slug
            ?: return state.copy(
                selectedSeriesSlug = null,
                selectedSeriesIndex = 0,
                selectedEpisodeIndex = 0,
                seriesDetail = FeatureProjection(),
                activeSeriesRequest = null,
            )
        return state.selectSeries(target)
    }

    // The content kind comes from the route. On Episodes it is the catalog series' own kind, and
    // any other route ignores the event. The index is the slug's position in mediaSeries, so a
    // slug from another subject or kind is rejected. When the same slug is already loaded for this
    // subject, only the selection changes; otherwise a new request starts.
    private fun selectSeries(slug: String): ExperienceAppState {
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
        val alreadyLoaded = seriesDetail.requestedKey == slug &&
            loaded?.slug == slug &&
            loaded?.subjectSlug == selectedSubjectSlug
        // Moving to a different series resets the episode index to 0, while reselecting the
        // current one keeps the chosen episode.
        val switched = copy(
            selectedSeriesSlug = slug,
            selectedSeriesIndex = index,
            selectedEpisodeIndex = if (selectedSeriesSlug != slug) 0 else selectedEpisodeIndex,
            message = null,
        )
        return if (alreadyLoaded) {
            switched.copy(activeSeriesRequest = null)
        } else {
            switched.startSeriesRequest(slug)
        }
    }

    // Records the id together with slug, subject and route, so matchesActiveSeriesRequest can
    // reject a reply once any of them has changed. seriesDetail is replaced outright, so earlier
    // content is dropped while the request is loading, and its requestedKey holds the slug rather
    // than the operation id.
    private fun startSeriesRequest(slug: String): ExperienceAppState {
        val requestId = operationId("series")
        return copy(
            seriesDetail = FeatureProjection(requestedKey = slug, loading = true),
            activeSeriesRequest = SeriesRequestContext(
                operationId = requestId,
                slug = slug,
                subjectSlug = selectedSubjectSlug,
                route = route,
            ),
            effects = effects + Effect.LoadSeries(requestId, slug),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    // The index points into the flattened episode list: sections by sortOrder, then episodes by
    // sortOrder within each section. With sections ordered 2 then 1 in the list, section 1's
    // episodes come first. Out-of-range indices, including any index when nothing is loaded, are
    // ignored.
    private fun selectEpisode(index: Int): ExperienceAppState {
        val episodes = seriesDetail.content?.sections
            ?.sortedBy { section -> section.sortOrder }
            ?.flatMap { section ->
                section.episodes.sortedBy { episode -> episode.sortOrder }
            }.orEmpty()
        return if (index in episodes.indices) copy(selectedEpisodeIndex = index, message = null) else this
    }

    // Empty while the catalog is not loaded, which makes every series selection a no-op.
    private fun mediaSeries(contentKind: String): List<SeriesSummary> =
        home.content?.series
            ?.filter { series ->
                series.subjectSlug == selectedSubjectSlug && series.contentKind == contentKind
            }
            ?.sortedBy { series -> series.sortOrder }
            .orEmpty()

    // The slug must match exactly one catalog series. Its subject is selected first, then
    // navigation happens, so selectSeries sees the Episodes route and the right subject.
    private fun openSeriesRoute(destination: AppRoute.Episodes): ExperienceAppState {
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
        return subjectScoped.navigate(destination).selectSeries(destination.seriesSlug)
    }

    // Pushes the route being left onto history and tears down context that belongs to it. Every
    // pending effect is replaced by routeEffects, so anything scheduled for the new route must be
    // added after this call.
    private fun navigate(
        destination: AppRoute,
        routeEffects: List<Effect> = emptyList(),
    ): ExperienceAppState {
        // Reopening the current route does not grow history. Going from Home to a Profile tab
        // pushes Home once.
        val history = if (destination == route) routeHistory else routeHistory + route
        var state = invalidateSeriesRequestWhenLeaving(destination)
        // state.route is still the route being left here. Leaving Questions drops the AI context,
        // and an open Tasks overlay loses its task data.
        if (state.route is AppRoute.Questions) {
            state = state.invalidateAiContext()
        } else if (overlay is AppOverlay.Tasks) {
            state = state.copy(
                tasks = FeatureProjection(),
            )
        }
        return state.copy(
            route = destination,
            routeHistory = history,
            overlay = AppOverlay.None,
            message = null,
            effects = routeEffects,
        )
    }

    // Starts the data a route needs and must run after navigate. Each profile tab loads the
    // profile only when missing, except Personal, which always reloads it. Redemptions, Feedback
    // and Favorites also refresh their lists.
    private fun scheduleRoute(destination: AppRoute): ExperienceAppState =
        when (destination) {
            is AppRoute.Questions -> startAiContext(destination.subjectSlug)
            is AppRoute.Profile ->
                when (destination.tab) {
                    // While profileUpdate holds a command, whether pending or failed, no reload is
                    // issued, so the held edit is not followed by a profile replacement.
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
                    // Always restarts from the first page with a null cursor. The new id makes
                    // replies for any older page fail the requestedKey check.
                    ProfileTab.Redemptions -> {
                        val id = operationId("redemptions")
                        copy(
                            redemptions = redemptions.copy(loading = true, requestedKey = id, failure = null),
                            effects = effects + Effect.LoadRedemptions(id, null),
                            nextOperationOrdinal = followingOperationOrdinal(),
                        ).ensureProfileLoaded()
                    }
                    ProfileTab.Feedback -> ensureProfileLoaded().startFeedbackHistoryRequest()
                    ProfileTab.Favorites -> ensureProfileLoaded().startFavoritesRequest(force = true)
                    else -> ensureProfileLoaded()
                }
            // Loads the catalog only when nothing is cached and nothing is in flight.
            AppRoute.Home -> if (home.content == null && !home.loading) startHomeRequest() else this
            else -> this
        }

    // Loads the profile only when there is no content, no load in flight and no held edit command.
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

    // Has no guard of its own. A new id supersedes any in-flight home request, whose reply then
    // fails the requestedKey check in acceptHome.
    private fun startHomeRequest(): ExperienceAppState {
        val id = operationId("home")
        return copy(
            home = home.copy(loading = true, requestedKey = id, failure = null),
            effects = effects + Effect.LoadHome(id),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    // Needs an authenticated session and the selected subject in both SUBJECT_SLUGS and the
    // catalog. startTasksRequest replaces the effects list, so this must not follow other
    // effect-producing steps in the same reduction.
    private fun openTasks(): ExperienceAppState {
        if (authState !is AuthState.Authenticated) return loggedOut(false)
        val subjectSlug = selectedSubjectSlug
        if (subjectSlug !in SUBJECT_SLUGS) return this
        home.content?.subjects?.firstOrNull { it.slug == subjectSlug } ?: return this
        return startTasksRequest(subjectSlug).copy(
            overlay = AppOverlay.Tasks(subjectSlug),
            checkIn = CheckInFeatureState(),
            message = null,
        )
    }

    private fun startCheckInRequest(): ExperienceAppState {
        // Check-in exists only inside the Tasks overlay. A loaded status with a notice still
        // showing, a load in flight or a pending submission all block a new load.
        if (authState !is AuthState.Authenticated || overlay !is AppOverlay.Tasks) return this
        if (checkIn.loading || checkIn.pendingKey != null || checkIn.notice != null) return this
        val id = operationId("check-in")
        return copy(
            checkIn = checkIn.copy(
                loading = true,
                requestedKey = id,
                error = null,
            ),
            effects = effects + Effect.LoadCheckIn(id),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    // Submits only with loaded status that passes isValid and canSign, inside the Tasks overlay.
    // It sends the loaded status.today and marks the attempt with pendingKey, leaving the loading
    // flag untouched.
    private fun submitCheckIn(): ExperienceAppState {
        val status = checkIn.content ?: return this
        if (authState !is AuthState.Authenticated || overlay !is AppOverlay.Tasks || !checkIn.canSign || !status.isValid()) {
            return this
        }
        val id = operationId("check-in-submit")
        return copy(
            checkIn = checkIn.copy(
                pendingKey = id,
                error = null,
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
        // Submission replies are matched by pendingKey, and load replies by requestedKey while
        // loading.
        if (submitted) {
            if (checkIn.pendingKey != operationId) return this
        } else if (!checkIn.loading || checkIn.requestedKey != operationId) {
            return this
        }
        // These failures pass the code "INVALID_RESPONSE", so checkInFailed shows an error instead
        // of restarting the load.
        if (!value.isValid()) return checkInFailed(operationId, "INVALID_RESPONSE")
        // A confirmed submission must report the day as signed and the same today as the status it
        // was based on.
        if (submitted && !value.signedToday) return checkInFailed(operationId, "INVALID_RESPONSE")
        if (submitted && value.today != checkIn.content?.today) return checkInFailed(operationId, "INVALID_RESPONSE")
        // After a submission the notice shows completedDays, plus awardedPoints when points were
        // awarded. A plain load keeps whatever notice was already there.
        val notice =
            if (submitted) {
                if (value.awardedPoints > 0) {
                    "本轮已签到 ${value.completedDays} 天\n${value.awardedPoints} 大有币已到账"
                } else {
                    "今日签到已完成\n本轮已签到 ${value.completedDays} 天"
                }
            } else {
                checkIn.notice
            }
        // Only a submission updates the points balance in the cached summary. With no summary
        // loaded this yields null content.
        val updatedSummary =
            if (submitted) {
                learningSummary.content?.copy(pointsBalance = value.pointsBalance)
            } else {
                null
            }
        // A fresh CheckInFeatureState clears loading, both keys and any error in one step.
        return copy(
            checkIn =
                CheckInFeatureState(
                    content = value,
                    notice = notice,
                ),
            learningSummary = if (submitted) FeatureProjection(content = updatedSummary) else learningSummary,
        )
    }

    // The error text depends on whether the failed id was the submission. A "CHECKIN_DATE_CHANGED"
    // code instead discards all check-in state and reloads it, which passes startCheckInRequest's
    // guards because the new state is blank.
    private fun checkInFailed(
        operationId: String,
        code: String?,
    ): ExperienceAppState {
        val stable =
            checkIn.copy(
                loading = false,
                requestedKey = null,
                pendingKey = null,
                error =
                    if (operationId == checkIn.pendingKey) {
                        "签到未确认，请重新读取后再试"
                    } else {
                        "签到暂时不可用，请重试"
                    },
            )
        return if (code == "CHECKIN_DATE_CHANGED") {
            copy(checkIn = CheckInFeatureState()).startCheckInRequest()
        } else {
            copy(checkIn = stable)
        }
    }

    // Skipped while a summary load is in flight, so repeated refreshes do not stack requests.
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
        // The reply must carry the id of the summary load still in flight; anything else is
        // dropped.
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

    // Skipped while entitlements are loading.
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
        // The new entitlement set is applied at once to any loaded series detail.
        return copy(entitlements = FeatureProjection(seriesIds, requestedKey = operationId)).resolveSeriesAvailability()
    }

    // Re-resolves episode availability of the loaded series against the current entitlements.
    // resolveAvailability depends only on policy and entitlement for the three access states, so
    // repeating it gives the same result.
    private fun resolveSeriesAvailability(): ExperienceAppState {
        val resolved = seriesDetail.content ?: return this
        return copy(
            seriesDetail = seriesDetail.copy(
                content = resolved.withResolvedAvailability(entitlements.content),
            ),
        )
    }

    private fun retryTasks(): ExperienceAppState {
        val subjectSlug = (overlay as? AppOverlay.Tasks)?.subjectSlug ?: return this
        if (authState !is AuthState.Authenticated) return loggedOut(false)
        return startTasksRequest(subjectSlug)
    }

    // Replaces the tasks projection and the effects list, so any earlier tasks reply fails the key
    // check.
    private fun startTasksRequest(subjectSlug: String): ExperienceAppState {
        val id = operationId("tasks")
        return copy(
            tasks = FeatureProjection(loading = true, requestedKey = id),
            effects = listOf(Effect.LoadTasks(id, subjectSlug)),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    // Accepts the catalog only for the current home id. It then picks the subject, the route and
    // the history, and finally schedules the pending route's data.
    private fun acceptHome(
        operationId: String,
        value: CatalogHome,
    ): ExperienceAppState {
        if (authState !is AuthState.Authenticated || !home.loading || home.requestedKey != operationId) return this
        val slugs = value.subjects.map { it.slug }
        // The subject slugs must equal SUBJECT_SLUGS exactly, in the same order. A catalog with a
        // missing, extra or reordered subject is rejected as InvalidResponse.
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
        // Unlike isProtected(), this counts the pending routes that name a subject. An Episodes
        // target whose series is absent from the new catalog yields a null subject and fails the
        // check below.
        val isProtected =
            pending is AppRoute.Audio || pending is AppRoute.Video ||
                pending is AppRoute.Questions || pending is AppRoute.Episodes
        if (isProtected && protectedSubject !in slugs) return catalogFailed(ApiFailureKind.InvalidResponse)
        // Fallback order is the pending route's subject, then the current selection if still
        // valid, then the first valid catalog subject.
        val subjectSlug =
            protectedSubject
                ?: selectedSubjectSlug.takeIf { it in slugs && it in SUBJECT_SLUGS }
                ?: slugs.firstOrNull { it in SUBJECT_SLUGS }
                ?: return catalogFailed(ApiFailureKind.InvalidResponse)
        // With nothing pending, the Loading and Error screens give way to Home, and any other
        // route is kept.
        val nextRoute =
            if (pending == null) {
                if (route != AppRoute.Loading && route != AppRoute.Error) route else AppRoute.Home
            } else {
                pending
            }
        // When landing on a pending route other than Home, history becomes just Home, so Back
        // leads there.
        val loaded =
            copy(
                route = nextRoute,
                routeHistory = if (pending != null && nextRoute != AppRoute.Home) listOf(AppRoute.Home) else routeHistory,
                pendingProtectedRoute = null,
                selectedSubjectSlug = subjectSlug,
                home = FeatureProjection(value, requestedKey = operationId),
                message = null,
            )
        // The pending route is scheduled only after the catalog is stored, because startAiContext
        // and the subject checks read home.content.
        return if (pending != null && pending != AppRoute.Home) loaded.scheduleRoute(pending) else loaded
    }

    // Without cached content the app moves to the Error screen. With an older catalog still
    // present, only the failure and message are set.
    private fun catalogFailed(kind: ApiFailureKind): ExperienceAppState {
        if (authState !is AuthState.Authenticated) return this
        val failed = home.copy(loading = false, failure = kind)
        return if (failed.content == null) {
            copy(
                home = failed,
                route = AppRoute.Error,
                message = CATALOG_FAILURE,
            )
        } else {
            copy(
                home = failed,
                message = CATALOG_FAILURE,
            )
        }
    }

    private fun retryCatalog(): ExperienceAppState {
        if (authState !is AuthState.Authenticated) return loggedOut(false)
        return copy(route = if (home.content == null) AppRoute.Loading else route, message = null).startHomeRequest()
    }

  // Applies the detail only if the request is still active and the slug and subject agree across
  // the request, the selection and the reply itself. The stored content is resolved against
  // entitlements first, and then any favorite waiting to open is handled.
  private fun acceptSeries(operationId: String, requestedSlug: String, detail: SeriesDetail): ExperienceAppState {
    if (!matchesActiveSeriesRequest(operationId, requestedSlug) ||
      seriesDetail.requestedKey != requestedSlug ||
      selectedSeriesSlug != requestedSlug ||
      detail.summary.slug != requestedSlug ||
      detail.summary.subjectSlug != selectedSubjectSlug
    ) return this
    return copy(
      activeSeriesRequest = null,
      seriesDetail = FeatureProjection(content = detail.withResolvedAvailability(entitlements.content), requestedKey = requestedSlug),
    ).applyPendingLesson()
  }

  // Ignored unless the request is still active. An expired session restarts session restore, and
  // other failures keep any earlier content with the failure recorded.
  private fun acceptSeriesFailure(operationId: String?, requestedSlug: String, kind: ApiFailureKind): ExperienceAppState {
    if (!matchesActiveSeriesRequest(operationId, requestedSlug)) return this
    if (kind == ApiFailureKind.AuthExpired) return sessionExpired()
    return copy(activeSeriesRequest = null, seriesDetail = seriesDetail.copy(loading = false, failure = kind), message = FEATURE_FAILURE)
  }

  // A series result only counts while the request that produced it is still the one in flight.
  private fun matchesActiveSeriesRequest(operationId: String?, requestedSlug: String): Boolean {
    // All conditions must hold, including an unchanged route. A null operationId never equals the
    // recorded id.
    val active = activeSeriesRequest ?: return false
    return authState is AuthState.Authenticated &&
      seriesDetail.loading &&
      active.operationId == operationId &&
      active.slug == requestedSlug &&
      active.subjectSlug == selectedSubjectSlug &&
      active.route == route &&
      selectedSeriesSlug == requestedSlug
  }

  // Keeps the request when the destination is its own route. Otherwise it is dropped, and a
  // half-loaded projection is blanked, while loaded content stays.
  private fun invalidateSeriesRequestWhenLeaving(destination: AppRoute): ExperienceAppState {
    val active = activeSeriesRequest ?: return this
    if (active.route == destination) return this
    return copy(activeSeriesRequest = null, seriesDetail = if (seriesDetail.loading) FeatureProjection() else seriesDetail)
  }

  // The reply must match the tasks id, the Tasks overlay subject, the selected subject and its own
  // subjectSlug.
  private fun acceptTasks(operationId: String?, requestedSubject: String, value: CurrentTasks): ExperienceAppState {
    val active = overlay as? AppOverlay.Tasks
    if (authState !is AuthState.Authenticated ||
      !tasks.loading ||
      tasks.requestedKey != operationId ||
      active?.subjectSlug != requestedSubject ||
      selectedSubjectSlug != requestedSubject ||
      value.subjectSlug != requestedSubject
    ) return this
    // The subject id comes from the catalog. Without a catalog it is null, and
    // isValidTaskProjection then fails.
    val activeSubjectId = home.content?.subjects?.singleOrNull { it.slug == requestedSubject }?.id
    if (!value.isValidTaskProjection(activeSubjectId)) {
      return copy(tasks = tasks.copy(loading = false, failure = ApiFailureKind.InvalidResponse), message = FEATURE_FAILURE)
    }
    return copy(tasks = FeatureProjection(content = value, requestedKey = operationId))
  }

  // Requires a catalog with exactly SUBJECT_SLUGS and the subject already selected. The whole AI
  // state is rebuilt, keeping only the consent content. The profile keeps its content but loses
  // any key, so an in-flight profile reply is ignored. childProfileId may be null until the
  // profile loads.
  private fun startAiContext(subjectSlug: String): ExperienceAppState {
    val subjectSlugs = home.content?.subjects?.map(SubjectSummary::slug)
    if (authState !is AuthState.Authenticated ||
      subjectSlugs != SUBJECT_SLUGS ||
      subjectSlug !in subjectSlugs ||
      selectedSubjectSlug != subjectSlug
    ) return this
    val operationId = operationId("ai-consent")
    return copy(
      ai = AiFeatureState(
        consent = FeatureProjection(content = ai.consent.content, loading = true, requestedKey = operationId),
        context = AiRequestContext(subjectSlug = subjectSlug, childProfileId = profile.content?.child?.id),
        consentOperation = AiConsentOperation.Load,
      ),
      profile = FeatureProjection(content = profile.content),
      message = null,
      effects = effects + Effect.LoadAiConsent(operationId),
      nextOperationOrdinal = followingOperationOrdinal(),
    )
  }

  // Keeps only cached consent content, so every AI reply in flight fails its id check. On
  // Questions the profile is also stripped to content, cancelling an AI-driven profile load.
  private fun invalidateAiContext(): ExperienceAppState = copy(
    ai = AiFeatureState(consent = FeatureProjection(content = ai.consent.content)),
    profile = if (route is AppRoute.Questions) {
      FeatureProjection(content = profile.content)
    } else {
      profile
    },
  )

  // True only on a Questions route whose subject equals both the selection and the AI context.
  // With requireChild, the context must also name the loaded profile's child.
  private fun hasActiveAiContext(requireChild: Boolean = false): Boolean {
    val questions = route as? AppRoute.Questions ?: return false
    val context = ai.context ?: return false
    if (questions.subjectSlug != selectedSubjectSlug || context.subjectSlug != questions.subjectSlug) return false
    if (!requireChild) return true
    val childId = profile.content?.child?.id ?: return false
    return context.childProfileId == childId
  }

  // Handles both load and grant replies, because both store their id in consent.requestedKey.
  // Granted consent immediately moves on to the profile or conversations.
  private fun acceptAiConsent(operationId: String, value: AiConsent): ExperienceAppState {
    if (authState !is AuthState.Authenticated ||
      !hasActiveAiContext() ||
      !ai.consent.loading ||
      ai.consent.requestedKey != operationId
    ) return this
    val state = copy(
      ai = ai.copy(
        consent = FeatureProjection(content = value, requestedKey = operationId),
        consentOperation = null,
        failure = null,
      ),
    )
    return if (value.granted) state.scheduleAiResources() else state
  }

  private fun scheduleAiResources(): ExperienceAppState {
    if (!hasActiveAiContext()) return this
    if (ai.consent.content?.granted != true) return this
    val childId = profile.content?.child?.id
    // Without a child id, the profile is fetched first, and acceptProfile then starts the
    // conversations.
    return if (childId == null) startAiProfileRequest() else startAiConversationsRequest(childId)
  }

  // Replaces the profile projection entirely, so cached profile content is gone until this load
  // returns.
  private fun startAiProfileRequest(): ExperienceAppState {
    val operationId = operationId("ai-profile")
    return copy(
      profile = FeatureProjection(loading = true, requestedKey = operationId),
      message = null,
      effects = effects + Effect.LoadProfile(operationId),
      nextOperationOrdinal = followingOperationOrdinal(),
    )
  }

  // Runs only when the loaded child matches the argument and the AI context still names the
  // route's subject. The context is then pinned to that child.
  private fun startAiConversationsRequest(childProfileId: String): ExperienceAppState {
    val questions = route as? AppRoute.Questions ?: return this
    if (profile.content?.child?.id != childProfileId || ai.context?.subjectSlug != questions.subjectSlug) {
      return this
    }
    val operationId = operationId("ai-conversations")
    return copy(
      ai = ai.copy(
        conversations = ai.conversations.copy(
          loading = true,
          requestedKey = operationId,
          failure = null,
        ),
        context = AiRequestContext(
          subjectSlug = questions.subjectSlug,
          childProfileId = childProfileId,
        ),
      ),
      message = null,
      effects = effects + Effect.LoadConversations(operationId, childProfileId),
      nextOperationOrdinal = followingOperationOrdinal(),
    )
  }

  // Unlike startAiContext, this keeps conversations, answers and the context, and only marks
  // consent as loading.
  private fun startAiConsentLoad(): ExperienceAppState {
    val operationId = operationId("ai-consent")
    return copy(
      ai = ai.copy(
        consent = ai.consent.copy(loading = true, requestedKey = operationId, failure = null),
        consentOperation = AiConsentOperation.Load,
      ),
      message = null,
      effects = effects + Effect.LoadAiConsent(operationId),
      nextOperationOrdinal = followingOperationOrdinal(),
    )
  }

  private fun grantAiConsent(): ExperienceAppState {
    val consent = ai.consent.content ?: return this
    if (authState !is AuthState.Authenticated ||
      !hasActiveAiContext() ||
      consent.granted ||
      ai.consent.loading
    ) return this
    return startAiConsentGrant(consent)
  }

  // Sends the policyVersion of the consent the user saw. consentOperation records Grant so retryAi
  // repeats a grant, not a load.
  private fun startAiConsentGrant(consent: AiConsent): ExperienceAppState {
    val operationId = operationId("ai-grant")
    return copy(
      ai = ai.copy(
        consent = ai.consent.copy(loading = true, requestedKey = operationId, failure = null),
        consentOperation = AiConsentOperation.Grant,
        failure = null,
      ),
      message = null,
      effects = effects + Effect.GrantConsent(
        operationId = operationId,
        command = GrantAiConsent(
          policyVersion = consent.policyVersion,
        ),
      ),
      nextOperationOrdinal = followingOperationOrdinal(),
    )
  }

  // Checks run in priority order: consent failure, then missing consent, missing profile, profile
  // failure, conversation failure, failed question, and finally missing conversations. Only the
  // first match is retried. A failed grant with consent content present is granted again.
  private fun retryAi(): ExperienceAppState {
    if (authState !is AuthState.Authenticated || !hasActiveAiContext()) return this
    return when {
      ai.consent.failure != null -> {
        if (ai.consentOperation == AiConsentOperation.Grant) {
          ai.consent.content?.let(::startAiConsentGrant) ?: this
        } else {
          startAiConsentLoad()
        }
      }
      ai.consent.content == null -> startAiConsentLoad()
      ai.consent.content.granted && profile.content == null -> startAiProfileRequest()
      profile.failure != null -> startAiProfileRequest()
      ai.conversations.failure != null -> {
        val childId = profile.content?.child?.id ?: return this
        startAiConversationsRequest(childId)
      }
      ai.failedCommand != null && ai.failure != null -> startAiQuestion(ai.failedCommand)
      ai.consent.content.granted && ai.conversations.content == null -> {
        val childId = profile.content?.child?.id
        if (childId != null) startAiConversationsRequest(childId) else this
      }
      else -> this
    }
  }

  private fun submitAiQuestion(rawText: String): ExperienceAppState {
    val routeState = route as? AppRoute.Questions ?: return this
    if (authState !is AuthState.Authenticated ||
      ai.consent.content?.granted != true ||
      ai.conversations.loading ||
      ai.conversations.failure != null ||
      ai.conversations.content == null ||
      ai.pendingOperationId != null
    ) return this
    // Checks run on trimmed text. Whitespace-only input has zero code points and is refused.
    val text = rawText.trim()
    // Questions must hold 1 to 500 code points after trimming.
    val contentLength = text.unicodeCodePointCount()
    // Counted in code points, not characters: 500 emoji are 1000 UTF-16 units and still pass.
    if (contentLength !in 1..MAX_AI_QUESTION_CODE_POINTS) {
      return copy(message = AI_QUESTION_INVALID)
    }
      // The catalog subject must match both the route and the selection.
      val subjectId = home.content?.subjects
      ?.singleOrNull { it.slug == routeState.subjectSlug && it.slug == selectedSubjectSlug }
      ?.id
      ?: return copy(message = FEATURE_FAILURE)
      val childProfileId = profile.content?.child?.id
      ?: return copy(message = FEATURE_FAILURE)
      return startAiQuestion(
        AskAi(
          idempotencyKey = newAiQuestionIdempotencyKey(),
          childProfileId = childProfileId,
          subjectId = subjectId,
          seriesId = null,
          episodeId = null,
          text = text,
        ),
      )
  }

    // Used for both new questions and retries. The command must fit the current subject and child,
    // and only one question may be pending. pendingContext remembers the context at send time.
    private fun startAiQuestion(command: AskAi): ExperienceAppState {
        val routeState = route as? AppRoute.Questions ?: return this
        val subject = home.content?.subjects?.singleOrNull { it.slug == routeState.subjectSlug } ?: return this
        val child = profile.content?.child ?: return this
        val childId = child.id ?: return this
        val context = AiRequestContext(routeState.subjectSlug, childId)
        // A retried command keeps its original subject, child and idempotency key, so it is
        // refused once any of these has changed.
        if (ai.context != context || command.subjectId != subject.id || command.childProfileId != childId || ai.pendingOperationId != null) return this
        val operationId = operationId("ai-question")
        return copy(
            ai = ai.copy(
                failure = null,
                pendingOperationId = operationId,
                pendingCommand = command,
                pendingContext = context,
            ),
            message = null,
            effects = effects + Effect.AskQuestion(operationId, command),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    // Appends the answer only while the context is unchanged since sending.
    private fun acceptAiAnswer(operationId: String, answer: AiAnswer): ExperienceAppState {
        if (authState !is AuthState.Authenticated || !hasActiveAiContext(requireChild = true)) return this
        if (ai.pendingOperationId != operationId || ai.pendingContext != ai.context) return this
        return copy(ai = ai.copy(
            answers = ai.answers + answer,
            failure = null,
            pendingOperationId = null,
            pendingCommand = null,
            pendingContext = null,
        ))
    }

    private fun acceptAiConversations(
        operationId: String,
        childProfileId: String,
        content: List<AiConversation>,
    ): ExperienceAppState {
        // The reply must name the context's child and carry the in-flight conversations id.
        if (authState !is AuthState.Authenticated || !hasActiveAiContext(requireChild = true)) return this
        if (
            ai.context?.childProfileId != childProfileId ||
            !ai.conversations.loading ||
            ai.conversations.requestedKey != operationId
        ) {
            return this
        }
        return copy(ai = ai.copy(
            conversations = FeatureProjection(content = content, requestedKey = operationId),
        ))
    }

    private fun submitRedeem(rawCode: String): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return loggedOut(withEffect = false).copy(
                route = AppRoute.Redeem,
            )
        }
        // While a redemption is confirming, new submissions are ignored.
        if (redeem.confirming) return this
        val normalized = rawCode.trim()
        // Length is counted in UTF-16 units after trimming: 1 to 128 are accepted.
        if (normalized.isEmpty() || normalized.length > 128) {
            return copy(message = REDEEM_INVALID)
        }
        // The command with its idempotency key is kept, so retryRedeem resends the same key.
        val command = RedeemCode(normalized, newAiQuestionIdempotencyKey())
        val operationId = operationId("redeem")
        return copy(
            redeem = RedeemFeatureState(
                command = command,
                pendingOperationId = operationId,
                confirming = true,
            ),
            message = null,
            effects = listOf(Effect.Redeem(operationId, command)),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun retryRedeem(): ExperienceAppState {
        val command = redeem.command ?: return this
        if (authState !is AuthState.Authenticated) {
            return loggedOut(withEffect = false).copy(
                route = AppRoute.Redeem,
            )
        }
        // Retries only after a recorded failure and while nothing is pending.
        if (redeem.failure == null || redeem.pendingOperationId != null) return this
        val operationId = operationId("redeem")
        return copy(
            redeem = redeem.copy(
                pendingOperationId = operationId,
                confirming = true,
                failure = null,
            ),
            effects = listOf(Effect.Redeem(operationId, command)),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    // A reply must match both the pending id and the held command's key.
    private fun acceptRedeem(
        operationId: String,
        idempotencyKey: String,
        content: RedeemReceipt,
    ): ExperienceAppState {
        if (authState !is AuthState.Authenticated || redeem.pendingOperationId != operationId) return this
        val command = redeem.command
        if (command?.idempotencyKey != idempotencyKey) return this
        // Only entitlements whose state is "active" are counted. Their series ids are added to the
        // existing set without removing any, then the loaded series is re-resolved.
        val activeSeriesIds = content.entitlements
            .filter { entitlement -> entitlement.state == "active" }
            .map { entitlement -> entitlement.seriesId }
        return copy(
            redeem = RedeemFeatureState(receipt = content),
            entitlements = entitlements.copy(
                content = entitlements.content.orEmpty() + activeSeriesIds,
            ),
            message = null,
        ).resolveSeriesAvailability()
    }

    private fun submitProfile(command: UpdateProfile): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return loggedOut(withEffect = false).copy(route = AppRoute.Profile(ProfileTab.Personal))
        }
        // Accepted only on the personal tab with no update already pending.
        if (route != AppRoute.Profile(ProfileTab.Personal) || profileUpdate.pendingOperationId != null) return this
        // The nickname is checked first, then the birthday via isWrittenDate, then the region.
        // Province and city must both be blank or both have six characters, so province "110000"
        // with no city is refused.
        val message = when {
            command.nickname.isBlank() -> "请先填写昵称"
            command.birthday != null && !isWrittenDate(command.birthday) -> "请选择有效的生日"
            command.provinceCode.isNullOrBlank() && command.cityCode.isNullOrBlank() -> null
            command.provinceCode?.length == 6 && command.cityCode?.length == 6 -> null
            else -> "请选择完整的省份和城市"
        }
        // A validation message is shown both as an overlay and as the top-level message.
        if (message != null) return copy(overlay = AppOverlay.Message(message), message = message)
        val operationId = operationId("profile-update")
        return copy(
            overlay = AppOverlay.None,
            profileUpdate = ProfileUpdateState(command = command, pendingOperationId = operationId),
            message = null,
            effects = listOf(Effect.UpdateProfile(operationId, command)),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun retryProfileUpdate(): ExperienceAppState {
        // The held command is resent unchanged and only after a failure, so the user's edits are
        // not lost.
        val command = profileUpdate.command ?: return this
        if (
            authState !is AuthState.Authenticated ||
            route != AppRoute.Profile(ProfileTab.Personal) ||
            profileUpdate.pendingOperationId != null ||
            profileUpdate.failure == null
        ) {
            return this
        }
        val operationId = operationId("profile-update")
        return copy(
            overlay = AppOverlay.None,
            profileUpdate = profileUpdate.copy(
                pendingOperationId = operationId,
                failure = null,
            ),
            message = null,
            effects = listOf(Effect.UpdateProfile(operationId, command)),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    // The server's profile replaces the cached one, and the held edit is cleared.
    private fun acceptProfileUpdate(operationId: String, content: UserProfile): ExperienceAppState {
        if (authState !is AuthState.Authenticated || profileUpdate.pendingOperationId != operationId) return this
        return copy(
            profile = FeatureProjection(content = content, requestedKey = operationId),
            profileUpdate = ProfileUpdateState(),
            overlay = if (route == AppRoute.Profile(ProfileTab.Personal)) {
                AppOverlay.Message("个人信息已保存")
            } else {
                overlay
            },
            message = "个人信息已保存",
        )
    }

    // When the AI context is active and consent is granted, the loaded child id starts the
    // conversations load.
    private fun acceptProfile(operationId: String, content: UserProfile): ExperienceAppState {
        if (authState !is AuthState.Authenticated || !profile.loading || profile.requestedKey != operationId) return this
        val nextState = copy(profile = FeatureProjection(content = content, requestedKey = operationId))
        return if (
            nextState.hasActiveAiContext() &&
            nextState.ai.consent.content?.granted == true
        ) {
            nextState.startAiConversationsRequest(content.child.id)
        } else {
            nextState
        }
    }

    // Needs the Redemptions tab, no load or failure, and a last page reporting hasMore with a
    // cursor.
    private fun loadMoreRedemptions(): ExperienceAppState {
        if (
            authState !is AuthState.Authenticated ||
            route != AppRoute.Profile(ProfileTab.Redemptions) ||
            redemptions.loading ||
            redemptions.failure != null ||
            redemptions.content?.hasMore != true ||
            redemptions.content.nextCursor == null
        ) {
            return this
        }
        return startRedemptionsRequest(redemptions.content.nextCursor)
    }

    private fun retryRedemptions(): ExperienceAppState {
        if (
            authState !is AuthState.Authenticated ||
            route != AppRoute.Profile(ProfileTab.Redemptions) ||
            redemptions.loading ||
            redemptions.failure == null
        ) {
            return this
        }
        // Retries with the cursor that failed, so a failed second page is fetched again rather
        // than the first.
        return startRedemptionsRequest(redemptions.requestedCursor)
    }

    // Replaces the effects list; requestedCursor lets the reply be checked against the page asked
    // for.
    private fun startRedemptionsRequest(cursor: String?): ExperienceAppState {
        val operationId = operationId("redemptions")
        return copy(
            redemptions = redemptions.copy(
                loading = true,
                requestedKey = operationId,
                requestedCursor = cursor,
                failure = null,
            ),
            effects = listOf(Effect.LoadRedemptions(operationId, cursor)),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun acceptRedemptions(
        operationId: String,
        page: RedemptionPage,
        cursor: String?,
    ): ExperienceAppState {
        // The cursor echoed with the reply must equal the one requested.
        if (
            authState !is AuthState.Authenticated ||
            !redemptions.loading ||
            redemptions.requestedKey != operationId ||
            redemptions.requestedCursor != cursor
        ) {
            return this
        }
        // Duplicate ids fail the page.
        val returnedIds = page.items.map { item -> item.id }
        // hasMore must agree with the cursor: true only with a next cursor.
        val hasMoreMatchesCursor = page.hasMore == (page.nextCursor != null)
        // The cursor must change, so next cursor "c1" for request "c1" is rejected.
        val cursorAdvances = page.nextCursor == null || page.nextCursor != cursor
        // A non-final page must contain items.
        val continuationHasItems = page.items.isNotEmpty() || !page.hasMore
        if (
            returnedIds.size != returnedIds.toSet().size ||
            !hasMoreMatchesCursor ||
            !cursorAdvances ||
            !continuationHasItems
        ) {
            return invalidRedemptionsPage()
        }

        // A first page replaces the list. Later pages append only when the current list expects
        // exactly this cursor and shares no ids with the page.
        val merged = if (cursor == null) {
            page
        } else {
            val current = redemptions.content
            if (
                current == null ||
                !current.hasMore ||
                current.nextCursor != cursor ||
                current.items.any { item -> returnedIds.contains(item.id) }
            ) {
                return invalidRedemptionsPage()
            }
            RedemptionPage(
                items = current.items + page.items,
                hasMore = page.hasMore,
                nextCursor = page.nextCursor,
            )
        }
        return copy(
            redemptions = RedemptionsFeatureState(content = merged, requestedKey = operationId),
        )
    }

    // Stops loading and marks InvalidResponse, keeping the pages already merged.
    private fun invalidRedemptionsPage(): ExperienceAppState = copy(
        redemptions = redemptions.copy(
            loading = false,
            failure = ApiFailureKind.InvalidResponse,
        ),
        message = FEATURE_FAILURE,
    )

    private fun submitFeedback(command: SubmitFeedback): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return loggedOut(withEffect = false).copy(route = AppRoute.Profile(ProfileTab.Feedback))
        }
        // Only one submission at a time, and only from the Feedback tab.
        if (route != AppRoute.Profile(ProfileTab.Feedback) || feedback.loading) return this
        val operationId = operationId("feedback")
        // The draft is kept so retryFeedback can resend it after a failure.
        return copy(
            feedback = FeatureProjection(loading = true, requestedKey = operationId),
            feedbackDraft = command,
            message = null,
            effects = listOf(Effect.SubmitFeedback(operationId, command)),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun retryFeedback(): ExperienceAppState {
        val command = feedbackDraft ?: return this
        if (
            authState !is AuthState.Authenticated ||
            route != AppRoute.Profile(ProfileTab.Feedback) ||
            feedback.loading ||
            feedback.failure == null
        ) {
            return this
        }
        val operationId = operationId("feedback")
        return copy(
            feedback = feedback.copy(
                loading = true,
                requestedKey = operationId,
                failure = null,
            ),
            message = null,
            effects = listOf(Effect.SubmitFeedback(operationId, command)),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    // Success clears the draft and refreshes the history list.
    private fun acceptFeedback(operationId: String, value: FeedbackReceipt): ExperienceAppState {
        if (authState is AuthState.Authenticated && feedback.loading && feedback.requestedKey == operationId) {
            return copy(
                feedback = FeatureProjection(value, requestedKey = operationId),
                feedbackDraft = null,
                message = "反馈已提交",
            ).startFeedbackHistoryRequest()
        }
        return this
    }

    // Has no loading guard, so a newer id supersedes an older history load.
    private fun startFeedbackHistoryRequest(): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return this
        }
        val requestId = operationId("feedback-history")
        return copy(
            feedbackHistory = feedbackHistory.copy(loading = true, requestedKey = requestId, failure = null),
            effects = effects + Effect.LoadFeedbackHistory(requestId),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    // Without force, a load in flight blocks a new one. With force, a fresh id supersedes it.
    private fun startFavoritesRequest(force: Boolean = false): ExperienceAppState {
        if (authState is AuthState.Authenticated && (!favorites.loading || force)) {
            val requestId = operationId("favorites")
            return copy(
                favorites = favorites.copy(loading = true, requestedKey = requestId, failure = null),
                effects = effects + Effect.LoadFavorites(requestId),
                nextOperationOrdinal = followingOperationOrdinal(),
            )
        }
        return this
    }

    // The id set is rebuilt from the server list, replacing any optimistic entries.
    private fun acceptFavorites(operationId: String, items: List<FavoriteItem>): ExperienceAppState {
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
        // Only one toggle per episode may be in flight. Further taps are ignored until its reply
        // or failure arrives.
        if (favoriteToggles.containsValue(episodeId)) {
            return this
        }
        // An episode absent from the id set is being added.
        val favored = episodeId !in favoriteEpisodeIds
        val requestId = operationId("favorite")
        val effect: Effect = if (favored) {
            Effect.SetFavorite(requestId, episodeId)
        } else {
            Effect.RemoveFavorite(requestId, episodeId)
        }
        // A removal drops the item from the loaded list at once. An addition only updates the id
        // set, because the list entry needs server data.
        return copy(
            favorites = if (favored) {
                favorites
            } else {
                favorites.copy(content = favorites.content?.filter { it.episodeId != episodeId })
            },
            favoriteEpisodeIds = if (favored) favoriteEpisodeIds + episodeId else favoriteEpisodeIds - episodeId,
            favoriteToggles = favoriteToggles + (requestId to episodeId),
            effects = effects + effect,
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    // The reply must name the same episode that was recorded for the id.
    private fun acceptFavoriteChange(operationId: String, episodeId: String, favored: Boolean): ExperienceAppState {
        if (favoriteToggles[operationId] != episodeId) {
            return this
        }
        val state = copy(favoriteToggles = favoriteToggles - operationId)
        // A confirmed addition reloads the list to fetch the new item.
        return if (favored) state.startFavoritesRequest() else state
    }

    // Flips the id set back to its state before the toggle and shows FEATURE_FAILURE.
    private fun revertFavoriteToggle(operationId: String, episodeId: String): ExperienceAppState {
        val contains = episodeId in favoriteEpisodeIds
        val state = copy(
            favoriteEpisodeIds = if (contains) favoriteEpisodeIds - episodeId else favoriteEpisodeIds + episodeId,
            favoriteToggles = favoriteToggles - operationId,
            message = FEATURE_FAILURE,
        )
        // A removal dropped the item from the loaded list, so the list is fetched again.
        return if (!contains) state.startFavoritesRequest() else state
    }

    // Opens the favorite's series through the normal routes, then plays the lesson once the series
    // detail is there. Unavailable items, or items missing a series or subject, only show
    // FAVORITE_UNAVAILABLE.
    private fun openFavorite(item: FavoriteItem): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return loggedOut(false)
        }
        val seriesSlug = item.seriesSlug
        val subjectSlug = item.subjectSlug
        if (item.available && seriesSlug != null && subjectSlug != null) {
            val lesson = PendingLesson(seriesSlug, item.slug)
            // Audio favorites go through the subject's Audio screen and then select the series.
            // Video favorites open the Episodes route directly.
            val state = when (item.mediaType) {
                ExperienceMediaType.Audio -> openRoute(AppRoute.Audio(subjectSlug)).selectSeries(seriesSlug)
                ExperienceMediaType.Video -> openRoute(AppRoute.Episodes(seriesSlug, item.sectionSlug))
            }
            // If the route guards did not land on the series, the lesson is not remembered.
            if (state.selectedSeriesSlug != seriesSlug) {
                return state.copy(message = FAVORITE_UNAVAILABLE)
            }
            // When the detail is still loading, the lesson stays pending and acceptSeries applies
            // it later.
            return state.copy(pendingLesson = lesson).applyPendingLesson()
        }
        return copy(message = FAVORITE_UNAVAILABLE)
    }

    // Waits for the matching series detail to finish loading, then clears the pending lesson and
    // opens it.
    private fun applyPendingLesson(): ExperienceAppState {
        val lesson = this.pendingLesson ?: return this
        val content = seriesDetail.content ?: return this
        if (content.summary.slug == lesson.seriesSlug && !seriesDetail.loading) {
            // Episodes are searched through sections in their list order. A missing slug shows
            // FAVORITE_UNAVAILABLE.
            val index = content.sections
                .flatMap { it.episodes }
                .indexOfFirst { it.slug == lesson.episodeSlug }
            val state = copy(pendingLesson = null)
            if (index < 0) {
                return state.copy(message = FAVORITE_UNAVAILABLE)
            }
            return state.copy(selectedEpisodeIndex = index).openEpisode(lesson.episodeSlug)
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

    // Routes a failure to the feature that owns its id. Ids no longer in flight are ignored. An
    // expired session restarts session restore regardless of owner, and favorite toggles are
    // undone before any other match.
    private fun acceptFailure(operation: String, kind: ApiFailureKind, code: String? = null): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return this
        }
        if (!operationInFlight(operation)) {
            return this
        }
        if (kind == ApiFailureKind.AuthExpired) {
            return sessionExpired()
        }
        val toggledEpisodeId = favoriteToggles[operation]
        if (toggledEpisodeId != null) {
            return revertFavoriteToggle(operation, toggledEpisodeId)
        }
        return when {
            operation == home.requestedKey -> catalogFailed(kind)
            operation == favorites.requestedKey -> copy(
                favorites = favorites.copy(loading = false, failure = kind),
            )
            operation == tasks.requestedKey -> copy(
                tasks = tasks.copy(loading = false, failure = kind),
                message = FEATURE_FAILURE,
            )
            operation == checkIn.requestedKey || operation == checkIn.pendingKey -> checkInFailed(operation, code)
            operation == learningSummary.requestedKey -> copy(
                learningSummary = learningSummary.copy(loading = false, failure = kind),
            )
            operation == entitlements.requestedKey -> copy(
                entitlements = entitlements.copy(loading = false, failure = kind),
            )
            operation == ai.consent.requestedKey -> copy(
                ai = ai.copy(
                    consent = ai.consent.copy(loading = false, failure = kind),
                    disabled = code == AI_DISABLED_CODE,
                ),
                message = if (code == AI_DISABLED_CODE) null else FEATURE_FAILURE,
            )
            operation == ai.conversations.requestedKey -> copy(
                ai = ai.copy(conversations = ai.conversations.copy(loading = false, failure = kind)),
                message = FEATURE_FAILURE,
            )
            // AI question failures arrive with an "ai:" prefix before the id, for example
            // "ai:ai-question:7". Redemption failures likewise carry "redeem:".
            ai.pendingOperationId != null && operation == "ai:" + ai.pendingOperationId -> copy(
                ai = ai.copy(
                    pendingOperationId = null,
                    pendingCommand = null,
                    failedCommand = ai.pendingCommand,
                    failure = kind,
                ),
                message = FEATURE_FAILURE,
            )
            operation == "redeem:" + redeem.pendingOperationId -> copy(
                redeem = redeem.copy(pendingOperationId = null, confirming = false, failure = kind, failureCode = code),
                message = FEATURE_FAILURE,
            )
            // The failed edit stays in profileUpdate for retry. An InvalidResponse also reloads
            // the profile.
            operation == profileUpdate.pendingOperationId -> copy(
                overlay = if (route == AppRoute.Profile(ProfileTab.Personal)) {
                    AppOverlay.Message("保存失败，编辑内容已保留，请重试")
                } else {
                    overlay
                },
                profileUpdate = profileUpdate.copy(pendingOperationId = null, failure = kind),
                message = "保存失败，编辑内容已保留，请重试",
            ).refreshProfileAfterDatasetDrift(kind)
            operation == profile.requestedKey -> copy(
                profile = profile.copy(loading = false, failure = kind),
                message = FEATURE_FAILURE,
            )
            operation == redemptions.requestedKey -> copy(
                redemptions = redemptions.copy(loading = false, failure = kind),
                message = FEATURE_FAILURE,
            )
            operation == feedback.requestedKey -> copy(
                feedback = feedback.copy(loading = false, failure = kind),
                message = FEATURE_FAILURE,
            )
            operation == feedbackHistory.requestedKey -> copy(
                feedbackHistory = feedbackHistory.copy(loading = false, failure = kind),
            )
            else -> this
        }
    }

    // AI ids count only while the AI context that issued them is still active, so their failures
    // after leaving Questions are ignored.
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
        // Only InvalidResponse triggers the reload. The effect list is replaced, and the held edit
        // stays in place for retry.
        if (kind != ApiFailureKind.InvalidResponse) return this
        val operationId = operationId("profile")
        return copy(
            profile = profile.copy(loading = true, requestedKey = operationId, failure = null),
            effects = listOf(Effect.LoadProfile(operationId)),
            nextOperationOrdinal = followingOperationOrdinal(),
        )
    }

    // Clears feature data but keeps phone, the login fields and the return route. It queues
    // RestoreSession, and a successful restore later reaches acceptAuth.
    private fun sessionExpired(): ExperienceAppState {
        val returnRoute = pendingProtectedRoute ?: route.takeIf { it.isProtected() }
        return clearedBusinessState().copy(
            authState = AuthState.Restoring,
            route = AppRoute.Loading,
            pendingProtectedRoute = returnRoute,
            effects = listOf(Effect.RestoreSession),
        )
    }

    // Maps every episode slug to its id. If a slug repeats, the last episode wins.
    private fun seriesEpisodeIds(): Map<String, String> =
        seriesDetail.content?.sections.orEmpty()
            .flatMap(SeriesSection::episodes)
            .associate { episode -> episode.slug to episode.id }

    // The slug must match exactly one episode of the loaded series. Playable and preview episodes
    // need a route equal to what ProductionMediaContract.bindAvailability builds. A thrown
    // exception counts as a mismatch through runCatching.
    private fun openEpisode(slug: String): ExperienceAppState {
        if (authState !is AuthState.Authenticated) return loggedOut(withEffect = false)
        val episode = seriesDetail.content?.sections.orEmpty()
            .asSequence()
            .flatMap { section -> section.episodes.asSequence() }
            .singleOrNull { it.slug == slug }
            ?: return this
        return when (episode.availability) {
            CourseAvailability.Playable, CourseAvailability.Preview -> {
                val route = episode.route
                if (route != null && runCatching {
                        ProductionMediaContract.bindAvailability(
                            slug = episode.slug,
                            mediaType = episode.mediaType,
                            durationSeconds = episode.durationSeconds,
                            mediaReady = route.source is EpisodeMediaSource.Remote,
                        ).route == route
                    }.getOrDefault(false)
                ) {
                    copy(
                        message = null,
                        effects = listOf(
                            if (episode.mediaType == ExperienceMediaType.Audio) {
                                // Audio plays in place. Other media open with the slug-to-id map
                                // of the whole series.
                                Effect.PlayAudio(route, episode.id)
                            } else {
                                Effect.OpenEpisode(
                                    route = route,
                                    episodeId = episode.id,
                                    episodeIds = seriesEpisodeIds(),
                                )
                            },
                        ),
                    )
                } else {
                    stableEpisodeError()
                }
            }
            // Coming-soon episodes only show CONTENT_COMING_SOON.
            CourseAvailability.ComingSoon -> copy(
                overlay = AppOverlay.Message(CONTENT_COMING_SOON),
                message = CONTENT_COMING_SOON,
            )
            // Locked episodes send the user to Redeem.
            CourseAvailability.Locked -> openRoute(AppRoute.Redeem)
            CourseAvailability.Unavailable -> stableEpisodeError()
        }
    }

    private fun stableEpisodeError(): ExperienceAppState = copy(
        overlay = AppOverlay.Message(EPISODE_FAILURE),
        message = EPISODE_FAILURE,
    )

    // Back is possible while an overlay is open or history is non-empty.
    val canGoBack: Boolean
        get() = overlay != AppOverlay.None || routeHistory.isNotEmpty()

    // Checks run in order: a check-in notice closes first, then the Tasks overlay with its data,
    // then any other overlay, and only then history. With empty history the state is unchanged.
    private fun goBack(): ExperienceAppState {
        if (overlay is AppOverlay.Tasks && checkIn.notice != null) {
            return copy(checkIn = checkIn.copy(notice = null))
        }
        if (overlay is AppOverlay.Tasks) {
            return copy(
                overlay = AppOverlay.None,
                tasks = FeatureProjection(),
                checkIn = CheckInFeatureState(),
                message = null,
            )
        }
        if (overlay != AppOverlay.None) return copy(overlay = AppOverlay.None, message = null)
        val previous = routeHistory.lastOrNull() ?: return this
        // Leaving Questions drops the AI context, as navigate does.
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

    // Clears the typed phone and code as well as all feature data. withEffect decides whether
    // Effect.Logout is queued.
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

    // Keeps authState, route, the login fields, client update and nextOperationOrdinal. Because
    // the ordinal is not reset, ids issued after this never repeat earlier ones, so late replies
    // from before cannot match.
    private fun clearedBusinessState(): ExperienceAppState = copy(
        routeHistory = emptyList(),
        overlay = AppOverlay.None,
        selectedSubjectSlug = DEFAULT_SUBJECT,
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

    // Reads without advancing. Each caller must also set nextOperationOrdinal from
    // followingOperationOrdinal in the same copy, or two requests would share an id.
    private fun operationId(kind: String): String = "$kind:$nextOperationOrdinal"

    // Throws IllegalStateException once the ordinal reaches Long.MAX_VALUE. Otherwise an ordinal
    // of 5 gives "kind:5" now and 6 next.
    private fun followingOperationOrdinal(): Long {
        check(nextOperationOrdinal in 1 until Long.MAX_VALUE) {
            "operation sequence is exhausted"
        }
        return nextOperationOrdinal + 1
    }

    companion object {
        /**
         * Matches operationId's format for ordinal 1.
         */
        private const val INITIAL_HOME_OPERATION = "home:1"
        /**
         * Selected before any catalog loads; acceptHome replaces it when it is not among the
         * catalog slugs.
         */
        private const val DEFAULT_SUBJECT = "general"
        private const val AI_DISABLED_CODE = "AI_DISABLED"
        /**
         * Must agree with AI_QUESTION_INVALID, which states the same range.
         */
        private const val MAX_AI_QUESTION_CODE_POINTS = 500
        private const val AI_QUESTION_INVALID = "问题需为 1 至 500 个字符"
        private const val CATALOG_FAILURE = "课程目录暂不可用，请稍后再试"
        private const val FEATURE_FAILURE = "服务暂不可用，请稍后再试"
        private const val LOGIN_FAILURE = "登录服务暂不可用，请稍后再试"
        private const val EPISODE_FAILURE = "本节课程暂不可用"
        private const val SESSION_REVOKED = "登录已失效：这个账号可能刚在另一台设备登录，请重新登录"
        private const val REDEEM_INVALID = "请输入有效兑换码"
        private const val CONTENT_COMING_SOON = "内容制作中"
        private const val FAVORITE_UNAVAILABLE = "这节课暂时不可用"

        // AwaitingCode keeps the login cooldown within 0..60, so a negative expiry gives 0 and 300
        // gives 60. Any auth state not matched explicitly starts on Login with nothing queued.
        // Builds the starting state for the given auth state, queueing the first effect when needed.
        fun initial(
            authState: AuthState = AuthState.Restoring,
        ): ExperienceAppState = when (authState) {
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

            // Uses INITIAL_HOME_OPERATION and starts the counter at 2, so the next id issued ends
            // in ":2".
            AuthState.Authenticated -> ExperienceAppState(
                authState = authState,
                route = AppRoute.Loading,
                home = FeatureProjection(loading = true, requestedKey = INITIAL_HOME_OPERATION),
                effects = listOf(Effect.LoadHome(INITIAL_HOME_OPERATION)),
                nextOperationOrdinal = 2,
            )

            else -> ExperienceAppState(authState = authState, route = AppRoute.Login)
        }
    }
}

const val EXPERIENCE_CONTENT_VERSION = "2026.08.12.1"
const val LOCAL_MEDIA_ROUTE_NAME = "beldevia-local-media-player"

/**
 * Audio, Video and Episodes routes are not protected. They still depend on the catalog, which only
 * loads after authentication.
 */
internal fun AppRoute.isProtected(): Boolean = this is AppRoute.Questions || this == AppRoute.Redeem || this is AppRoute.Profile || this == AppRoute.Support

/**
 * Every route other than Login, Loading, Error and Episodes shares the catalog screen.
 */
val ExperienceAppState.screen: Screen
    get() = when (route) {
        AppRoute.Login -> Screen.Login
        AppRoute.Loading -> Screen.Loading
        AppRoute.Error -> Screen.Error
        is AppRoute.Episodes -> Screen.SeriesDetail
        else -> Screen.Catalog
    }

/**
 * Needs a known subject id equal to the payload's, exactly three items and seven days, and a
 * todayIndex within the days. Item slugs must follow a fixed pattern: for subjectSlug "math" they
 * are "math-weekly-any-3", "math-weekly-audio-1", "math-weekly-video-1", in that order. Dates must
 * strictly increase.
 */
fun CurrentTasks.isValidTaskProjection(expectedSubjectId: String?): Boolean = expectedSubjectId != null && subjectId == expectedSubjectId && items.size == 3 && days.size == 7 && todayIndex in days.indices && items.map { it.slug } == listOf("$subjectSlug-weekly-any-3", "$subjectSlug-weekly-audio-1", "$subjectSlug-weekly-video-1") && days.zipWithNext().all { (a, b) -> a.date < b.date }

/**
 * Counts a valid surrogate pair as one code point, so "a😀" of length 3 counts 2.
 */
fun String.unicodeCodePointCount(): Int {
    var count = 0
    var index = 0
    while (index < length) {
        val unit = this[index]
        // An unpaired surrogate counts as one code point on its own.
        index += if (unit.isHighSurrogate() && index + 1 < length && this[index + 1].isLowSurrogate()) 2 else 1
        count++
    }
    return count
}

/**
 * A null entitlement set, as before loading, counts as not entitled.
 */
fun SeriesDetail.withResolvedAvailability(entitledSeriesIds: Set<String>?): SeriesDetail {
    val entitled = entitledSeriesIds?.contains(summary.id) == true
    return copy(sections = sections.map { section ->
        section.copy(episodes = section.episodes.map { episode ->
            episode.copy(availability = resolveAvailability(episode.availability, episode.accessPolicy, entitled))
        })
    })
}

/**
 * Only Playable, Preview and Locked are recomputed. ComingSoon and Unavailable pass through
 * unchanged.
 */
fun resolveAvailability(
    availability: CourseAvailability,
    policy: EpisodeAccessPolicy,
    entitled: Boolean
): CourseAvailability = when (availability) {
    // FreePreview always gives Preview. Otherwise an entitlement gives Playable and its absence
    // gives Locked, so a Locked episode turns Playable after redemption.
    CourseAvailability.Playable, CourseAvailability.Preview, CourseAvailability.Locked -> if (policy == EpisodeAccessPolicy.FreePreview) CourseAvailability.Preview else if (entitled) CourseAvailability.Playable else CourseAvailability.Locked
    else -> availability
}
