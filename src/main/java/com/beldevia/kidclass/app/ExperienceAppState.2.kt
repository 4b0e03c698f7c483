package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.ClientUpdateCheck
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.normalizeMainlandPhone
import com.beldevia.kidclass.production.requireOtpCode

/**
 * App state with the reducer that turns each event into the next state, together with the request and
 * verification helpers for phone login and the one-time code.
 */
data class ExperienceAppState(
    val authState: AuthState = AuthState.SignedOut,
    val phone: String = "",
    val code: String = "",
    val codeRequested: Boolean = false,
    val cooldownSeconds: Int = 0,
    val checkIn: CheckInFeatureState = CheckInFeatureState(),
    val ai: AiFeatureState = AiFeatureState(),
    val notice: String? = null,
    val updateAvailable: ClientUpdateInfo? = null,
    val updatePromptDismissed: Boolean = false,
    private val effects: List<Effect> = emptyList(),
) {
    /**
     * Every event yields a new state, and only the effects produced by this event survive, so
     * callers should run the effects of each returned state once.
     */
    fun reduce(event: Event): ExperienceAppState {
        // Effects from the previous reduction are dropped before the event is applied.
        return with(copy(effects = emptyList())) {
            when (event) {
                Event.RefreshLearningSummary -> startLearningSummaryRequest()

                is Event.LearningSummaryLoaded -> acceptLearningSummary(event.operationId, event.summary)

                // Refreshing entitlements also starts a favorites request without forcing it,
                // unlike RefreshFavorites.
                Event.RefreshEntitlements -> startEntitlementsRequest().startFavoritesRequest()

                Event.RefreshLearningProgress -> syncLearningProgress()

                is Event.EntitlementsLoaded -> acceptEntitlements(event.operationId, event.seriesIds)

                is Event.ClientUpdateChecked -> copy(updateAvailable = (event.check as? ClientUpdateCheck.Available)?.update)

                // The update info is kept; only the prompt is suppressed.
                Event.DismissClientUpdate -> copy(updatePromptDismissed = true)

                // Opening the update also marks the prompt dismissed. Effects were just cleared,
                // so the list holds only OpenClientUpdate.
                Event.OpenClientUpdate -> copy(
                    updatePromptDismissed = true,
                    effects = effects + Effect.OpenClientUpdate,
                )

                is Event.PhoneChanged -> copy(phone = event.value.filter(Char::isDigit).take(11), notice = null)

                is Event.CodeChanged -> copy(code = event.value.filter(Char::isDigit).take(6), notice = null)

                Event.RequestCode -> requestCode()

                // The phone number is kept and only the code step is reset, so a changed number
                // needs a new code request before verifying.
                Event.EditPhone -> copy(
                    code = "",
                    codeRequested = false,
                    notice = null,
                )

                Event.VerifyCode -> verifyCode()

                is Event.AuthResult -> acceptAuth(event.state)

                is Event.SelectSubject -> selectSubject(event.slug)

                is Event.SelectSeries -> selectSeries(event.slug)

                is Event.SelectEpisode -> selectEpisode(event.index)

                is Event.OpenRoute -> openRoute(event.route)

                Event.OpenTasks -> openTasks()

                Event.RetryTasks -> retryTasks()

                Event.RefreshCheckIn -> startCheckInRequest()

                Event.SubmitCheckIn -> submitCheckIn()

                // Only the check-in notice is cleared; the top-level notice is left as is.
                Event.DismissCheckInNotice -> copy(checkIn = checkIn.copy(noticeKey = null))

                is Event.CheckInLoaded -> acceptCheckIn(event.operationId, event.status, submitted = false)

                is Event.CheckInCompleted -> acceptCheckIn(event.operationId, event.status, submitted = true)

                is Event.HomeLoaded -> acceptHome(event.operationId, event.home)

                is Event.CatalogFailed -> acceptFailure(event.operationId, ApiFailureKind.Unavailable)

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

                Event.GrantAiConsent -> grantAiConsent()

                Event.RetryAi -> retryAi()

                is Event.SubmitAiQuestion -> submitAiQuestion(event.text)

                // The pending question is dropped along with the failure, so a later retry has
                // nothing queued.
                Event.ClearAiFailure -> copy(ai = ai.copy(failure = null, pendingQuestion = null), notice = null)

                is Event.SubmitRedeem -> submitRedeem(event.code)

                Event.RetryRedeem -> retryRedeem()

                is Event.RedeemSucceeded -> acceptRedeem(event.operationId, event.idempotencyKey, event.receipt)

                is Event.ProfileLoaded -> acceptProfile(event.operationId, event.profile)

                is Event.SubmitProfile -> submitProfile(event.command)

                Event.RetryProfileUpdate -> retryProfileUpdate()

                is Event.ProfileUpdated -> acceptProfileUpdate(event.operationId, event.profile)

                Event.LoadMoreRedemptions -> loadMoreRedemptions()

                Event.RetryRedemptions -> retryRedemptions()

                is Event.RedemptionsLoaded -> acceptRedemptions(event.operationId, event.page, event.cursor)

                is Event.SubmitFeedback -> submitFeedback(event.command)

                Event.RetryFeedback -> retryFeedback()

                is Event.FeedbackSubmitted -> acceptFeedback(event.operationId, event.receipt)

                is Event.FeedbackHistoryLoaded -> acceptFeedbackHistory(event.operationId, event.items)

                // Forced, unlike the favorites request chained from RefreshEntitlements.
                Event.RefreshFavorites -> startFavoritesRequest(force = true)

                is Event.ToggleFavorite -> toggleFavorite(event.episodeId)

                is Event.FavoritesLoaded -> acceptFavorites(event.operationId, event.items)

                is Event.FavoriteChanged -> acceptFavoriteChange(event.operationId, event.episodeId, event.favored)

                is Event.OpenFavorite -> openFavorite(event.item)

                is Event.ApiFailed -> acceptFailure(event.operation, event.kind, event.code)

                is Event.OpenEpisode -> openEpisode(event.slug)

                Event.Back -> goBack()

                Event.PlaybackAuthorizationFailed -> stableEpisodeError()

                Event.Logout -> loggedOut(withEffect = true)
            }
        }
    }

    /**
     * A repeated tap while a cooldown runs, or while a request or verification is in flight,
     * leaves the state unchanged and emits no effect.
     */
    private fun requestCode(): ExperienceAppState {
        // A new code is only requested when no cooldown is running and no request or verification is in flight.
        if (cooldownSeconds <= 0 && authState !is AuthState.RequestingCode && authState !is AuthState.Verifying) {
            // An invalid number only sets a notice; authState stays as it was.
            val normalizedPhone = try {
                normalizeMainlandPhone(phone)
            } catch (e: IllegalArgumentException) {
                return copy(notice = "请输入正确的中国大陆手机号")
            }
            // The OTP request carries the normalized number, not the raw digit string held in
            // phone.
            return copy(
                authState = AuthState.RequestingCode,
                notice = null,
                effects = listOf(Effect.RequestOtp(normalizedPhone)),
            )
        }
        return this
    }

    private fun verifyCode(): ExperienceAppState {
        // A second verify while one is in flight emits no duplicate VerifyOtp.
        if (authState is AuthState.Verifying) {
            return copy(effects = emptyList())
        }
        // Checks run in order: phone, then code format, then whether a code was requested. Only
        // the first failing check's notice is shown.
        val normalizedPhone = try {
            normalizeMainlandPhone(phone)
        } catch (e: IllegalArgumentException) {
            return copy(notice = "请输入正确的中国大陆手机号")
        }
        val otpCode = try {
            requireOtpCode(code)
        } catch (e: IllegalArgumentException) {
            return copy(notice = "请输入 6 位短信验证码")
        }
        // Verification may go ahead if a code was requested from this state or authState is
        // already AwaitingCode.
        if (!codeRequested && authState !is AuthState.AwaitingCode) {
            return copy(notice = "请先获取短信验证码")
        }
        return copy(
            authState = AuthState.Verifying,
            notice = null,
            effects = listOf(Effect.VerifyOtp(normalizedPhone, otpCode)),
        )
    }
}
