package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.ApiResult
import com.beldevia.kidclass.production.AudioPlaybackEngine
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.EpisodeMediaSource
import com.beldevia.kidclass.production.EpisodeRouteData
import com.beldevia.kidclass.production.PlaybackResumeMemory
import com.beldevia.kidclass.production.ProductionApi
import com.beldevia.kidclass.production.ProductionAuthApi
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp

// Answers effects from the local preview catalog instead of the production API.
private fun interpretPreviewEffect(
    preview: PreviewCatalog, effect: Effect, dispatch: (Event) -> Unit,
    openLocalMedia: (EpisodeRouteData, Map<String, String>) -> Unit,
) = when (effect) {
    // Preview mode always counts as signed in, so no token is ever checked.
    Effect.RestoreSession -> dispatch(Event.AuthResult(AuthState.Authenticated))
    is Effect.LoadHome -> dispatch(Event.HomeLoaded(effect.operationId, preview.home()))
    is Effect.LoadSeries -> preview.series(effect.slug)?.let { detail ->
        dispatch(Event.SeriesLoaded(effect.operationId, effect.slug, detail))
    } ?: dispatch(Event.SeriesFailed(effect.operationId, effect.slug, ApiFailureKind.Unavailable))
    is Effect.LoadTasks -> dispatch(Event.TasksLoaded(effect.operationId, effect.subjectSlug, preview.tasks(effect.subjectSlug)))
    is Effect.OpenEpisode -> openLocalMedia(effect.route, effect.episodeIds)
    is Effect.PlayAudio -> Unit
    is Effect.LoadCheckIn -> dispatch(Event.CheckInLoaded(effect.operationId, preview.checkIn()))
    is Effect.SubmitCheckIn -> dispatch(Event.CheckInCompleted(effect.operationId, preview.signIn(effect.expectedDate)))
    // Stopping still goes to the real audio engine, even in preview.
    Effect.StopAudio -> AudioPlaybackEngine.stop()
    is Effect.LoadProfile -> dispatch(Event.ProfileLoaded(effect.operationId, preview.profile()))
    is Effect.UpdateProfile -> dispatch(Event.ProfileUpdated(effect.operationId, preview.updateProfile(effect.command)))
    is Effect.LoadAiConsent -> dispatch(Event.AiConsentLoaded(effect.operationId, preview.aiConsent()))
    is Effect.GrantConsent -> dispatch(Event.AiConsentLoaded(effect.operationId, preview.aiConsent()))
    is Effect.LoadConversations -> dispatch(Event.AiConversationsLoaded(effect.operationId, effect.childProfileId, preview.aiConversations()))
    is Effect.AskQuestion -> dispatch(Event.AiAnswered(effect.operationId, preview.aiAnswer(effect.command.text)))
    is Effect.LoadRedemptions -> dispatch(Event.RedemptionsLoaded(effect.operationId, preview.redemptions(), effect.cursor))
    is Effect.SubmitFeedback -> dispatch(Event.FeedbackSubmitted(effect.operationId, preview.feedbackReceipt()))
    is Effect.LoadFeedbackHistory -> dispatch(Event.FeedbackHistoryLoaded(effect.operationId, preview.feedbackHistory()))
    is Effect.LoadFavorites -> dispatch(Event.FavoritesLoaded(effect.operationId, emptyList()))
    is Effect.SetFavorite -> dispatch(Event.FavoriteChanged(effect.operationId, effect.episodeId, true))
    is Effect.RemoveFavorite -> dispatch(Event.FavoriteChanged(effect.operationId, effect.episodeId, false))
    // Progress sync and any unlisted effect do nothing in preview.
    Effect.SyncLearningProgress -> Unit
    else -> Unit
}

/**
 * Only remote sources need authorization here. Local sources are ignored because they are played
 * through openLocalMedia instead.
 */
private fun startAudio(route: EpisodeRouteData, episodeId: String, dispatch: (Event) -> Unit) {
    // For example, a 90 second episode gives 90000.
    val durationMillis = route.durationSeconds * 1000
    when (route.source) {
        is EpisodeMediaSource.Local -> Unit
        is EpisodeMediaSource.Remote -> {
            // Without a token the session is dropped and no authorization request is made.
            val token = ProductionAuthApi.accessTokenOrNull() ?: return dispatch(Event.AuthResult(AuthState.LoggedOut))
            ProductionApi.authorizePlayback(token, route.slug) { result ->
                when (result) {
                    is ApiResult.Success -> {
                        val authorization = result.value
                        // A mismatched slug is treated as an authorization failure, so playback
                        // never starts for a URL issued for another episode.
                        if (authorization.episodeSlug == route.slug) AudioPlaybackEngine.playRemote(
                            episodeSlug = route.slug,
                            url = authorization.url,
                            resourceKey = episodeId,
                            initialPositionMillis = route.initialPositionMillis.takeIf { it > 0 }
                                ?: PlaybackResumeMemory.recall(route.slug),
                            durationMillis = durationMillis,
                        ) else dispatch(Event.PlaybackAuthorizationFailed)
                    }
                    is ApiResult.Failure -> if (result.kind == ApiFailureKind.AuthExpired) {
                        // Expired credentials log the user out instead of reporting a playback
                        // failure.
                        dispatch(Event.AuthResult(AuthState.LoggedOut))
                    } else {
                        // Every other failure kind ends up here.
                        dispatch(Event.PlaybackAuthorizationFailed)
                    }
                }
            }
        }
    }
}

/**
 * The request runs only when a token exists. Otherwise LoggedOut is dispatched and the request is
 * never called.
 */
private fun withAccessToken(dispatch: (Event) -> Unit, request: (String) -> Unit) {
    val token = ProductionAuthApi.accessTokenOrNull() ?: return dispatch(Event.AuthResult(AuthState.LoggedOut))
    request(token)
}

/**
 * Every failure becomes one ApiFailed event tagged with the operation name and the failure's kind
 * and code.
 */
private fun <Value> dispatchResult(
    result: ApiResult<Value>,
    operation: String,
    dispatch: (Event) -> Unit,
    success: (Value) -> Event,
) = when (result) {
    is ApiResult.Success -> dispatch(success(result.value))
    is ApiResult.Failure -> dispatch(Event.ApiFailed(operation, result.kind, result.code))
}

@Composable
private fun PlaceholderRouteScreen(
    route: AppRoute,
    overlay: AppOverlay,
    onEvent: (Event) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F3EA))
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = placeholderTitle(route),
            color = Color(0xFF17253A),
            fontSize = 22.sp,
        )
        // With no overlay there is no detail, so the extra spacer and text are skipped.
        val detail = when (overlay) {
            AppOverlay.None -> null
            is AppOverlay.Tasks -> "正在读取 ${overlay.subjectSlug} 任务"
            is AppOverlay.Message -> overlay.text
        }
        detail?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color(0xFF657083), fontSize = 14.sp)
        }
        Spacer(Modifier.height(12.dp))
        // The click lambda is remembered per onEvent, so it stays the same object while onEvent
        // does not change.
        StarPressButton(
            onClick = remember(onEvent) { { onEvent(Event.Back) } },
            modifier = Modifier.height(48.dp),
        ) { Text("返回") }
    }
}
