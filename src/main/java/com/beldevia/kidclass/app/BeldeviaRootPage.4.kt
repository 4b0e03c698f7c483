package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.ApiResult
import com.beldevia.kidclass.production.AudioPlaybackEngine
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.EpisodeRouteData
import com.beldevia.kidclass.production.ExternalLinks
import com.beldevia.kidclass.production.ProductionApi
import com.beldevia.kidclass.production.ProductionAuthApi

// Runs one effect of the root page. In preview mode the preview catalog answers it; otherwise
// remote loads and saves need an access token, a missing token is reported as logged out, and
// each result is posted back as an event.
private fun interpretEffect(
    effect: Effect,
    dispatch: (Event) -> Unit,
    openLocalMedia: (EpisodeRouteData, Map<String, String>) -> Unit,
) {
    // A non-null preview catalog answers every effect, including login and logout, so nothing
    // below runs and no token is read while preview mode is on.
    val preview = PreviewMode.catalog
    if (preview != null) {
        interpretPreviewEffect(preview, effect, dispatch, openLocalMedia)
        return
    }
    when (effect) {
        // Session restore, OTP request and OTP check run without an access token. Each posts its
        // result as an auth result.
        Effect.RestoreSession -> ProductionAuthApi.refresh { dispatch(Event.AuthResult(it)) }
        is Effect.RequestOtp -> ProductionAuthApi.requestOtp(effect.phoneE164) { result -> dispatch(Event.AuthResult(result)) }
        is Effect.VerifyOtp -> ProductionAuthApi.verifyOtp(
            effect.phoneE164,
            effect.code,
            ProductionAuthApi.deviceId(),
        ) { result -> dispatch(Event.AuthResult(result)) }
        is Effect.LoadHome -> {
            // With no access token, no request is sent and the operation id is never answered.
            // Only a LoggedOut auth result is posted. Every remote branch below follows this rule.
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                ProductionApi.loadHome(token) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.HomeLoaded(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.LoadSeries -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // Both success and failure of a series load go to handleLoadSeriesResult with the
                // whole effect, not through the inline mapping used by the other loads.
                ProductionApi.loadSeries(token, effect.slug) { result -> handleLoadSeriesResult(dispatch, effect, result) }
            }
        }
        is Effect.LoadTasks -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // The subject slug from the effect goes back with the tasks, because the result
                // alone does not say which subject it is for.
                ProductionApi.loadTasks(token, effect.subjectSlug) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.TasksLoaded(effect.operationId, effect.subjectSlug, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.LoadAiConsent -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                ProductionApi.loadAiConsent(token) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.AiConsentLoaded(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.LoadCheckIn -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                ProductionApi.loadCheckIn(token) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.CheckInLoaded(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.SubmitCheckIn -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // The expected date from the effect is sent with the check-in. The server reply
                // comes back as the completion event.
                ProductionApi.submitCheckIn(token, effect.expectedDate) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.CheckInCompleted(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.GrantConsent -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // A successful grant reuses the consent-loaded event, so the returned consent
                // replaces the loaded one through the same path.
                ProductionApi.grantAiConsent(token, effect.command) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.AiConsentLoaded(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.AskQuestion -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // Failures here are reported under "ai:" plus the operation id, not the bare id.
                // For operation id "42" the failure event carries "ai:42", so whatever waits on
                // this question must match the prefixed id. Success still uses the bare id.
                ProductionApi.askAi(token, effect.command) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.AiAnswered(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed("ai:${effect.operationId}", result.kind, result.code))
                    }
                }
            }
        }
        is Effect.LoadConversations -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // The child profile id goes back with the list, so the conversations stay tied to
                // the profile that asked for them.
                ProductionApi.loadAiConversations(token, effect.childProfileId) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.AiConversationsLoaded(effect.operationId, effect.childProfileId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.Redeem -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // The key is read from the command before the request and handed to
                // handleRedeemResult with the result, so the handler sees the key this request
                // carried.
                val idempotencyKey = effect.command.idempotencyKey
                ProductionApi.redeem(token, effect.command) { result -> handleRedeemResult(effect, dispatch, idempotencyKey, result) }
            }
        }
        is Effect.LoadProfile -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                ProductionApi.loadProfile(token) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.ProfileLoaded(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.UpdateProfile -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                ProductionApi.updateProfile(token, effect.command) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.ProfileUpdated(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.LoadRedemptions -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // The request cursor is passed back with the page, so the handler can tell which
                // page the result belongs to.
                ProductionApi.loadRedemptions(token, effect.cursor) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.RedemptionsLoaded(effect.operationId, result.value, effect.cursor))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.SubmitFeedback -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                ProductionApi.submitFeedback(token, effect.command) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.FeedbackSubmitted(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.LoadFeedbackHistory -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                ProductionApi.loadFeedback(token) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.FeedbackHistoryLoaded(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.LoadFavorites -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                ProductionApi.loadFavorites(token) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.FavoritesLoaded(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.SetFavorite -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // The changed event uses the episode id from the effect and a fixed true. It takes
                // nothing from the response body.
                ProductionApi.setFavorite(token, effect.episodeId) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.FavoriteChanged(effect.operationId, effect.episodeId, true))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.RemoveFavorite -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // On success this posts a fixed false for the episode in the effect, mirroring the
                // set branch.
                ProductionApi.removeFavorite(token, effect.episodeId) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.FavoriteChanged(effect.operationId, effect.episodeId, false))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        // This sync has no operation id and reports nothing. A success is merged straight into
        // learning progress without an event, and a failure is dropped with no ApiFailed.
        Effect.SyncLearningProgress -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                ProductionApi.loadLearningProgress(token) { result ->
                    if (result is ApiResult.Success) mergeLearningProgress(result.value)
                }
            }
        }
        is Effect.OpenEpisode -> openLocalMedia(effect.route, effect.episodeIds)
        is Effect.PlayAudio -> startAudio(effect.route, effect.episodeId, dispatch)
        // Stopping audio posts no event, so any playback state has to change elsewhere.
        Effect.StopAudio -> AudioPlaybackEngine.stop()
        // The result of logout is posted as an auth result, just like a session restore.
        Effect.Logout -> ProductionAuthApi.logout { dispatch(Event.AuthResult(it)) }
        // A fixed download link is opened outside the app. No token or event is involved.
        Effect.OpenClientUpdate -> ExternalLinks.open("https://downloads.example/client/android-latest.apk")
        is Effect.LoadLearningSummary -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                ProductionApi.loadLearningSummary(token) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.LearningSummaryLoaded(effect.operationId, result.value))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        is Effect.LoadEntitlements -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // Only entries whose state is exactly "active" count, and the set drops repeated
                // series ids. For example, s1 active, s1 active and s2 expired give {s1}. Any
                // other state, including a different letter case, is left out.
                ProductionApi.loadEntitlements(token) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(
                            Event.EntitlementsLoaded(
                                effect.operationId,
                                result.value
                                    .filter { it.state == "active" }
                                    .map { it.seriesId }
                                    .toSet(),
                            ),
                        )
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
    }
}
