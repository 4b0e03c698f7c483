/*
 * Hosts the app's root page. It holds one ExperienceAppState, reduces UI events into a new state,
 * and runs each queued effect through interpretEffect, which calls the production API or answers
 * from the preview catalogue. Each API result comes back through dispatch as an event, so results
 * reach state only through reduce. Background jobs keyed on parts of state run as LaunchedEffect
 * blocks beside the reducer: crash context, subject saving, session refresh, the update probe,
 * playback resume and the rest-time lock. Opening an episode leaves Compose through
 * BeldeviaRootPage.openLocalMedia, which hands the episode to a separate router page.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.ApiResult
import com.beldevia.kidclass.production.AudioPlaybackEngine
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.ClientUpdate
import com.beldevia.kidclass.production.ClientUpdateProbe
import com.beldevia.kidclass.production.CrashContext
import com.beldevia.kidclass.production.EpisodeMediaSource
import com.beldevia.kidclass.production.EpisodeRouteData
import com.beldevia.kidclass.production.ExternalLinks
import com.beldevia.kidclass.production.LastSubjectStore
import com.beldevia.kidclass.production.PlaybackResumeMemory
import com.beldevia.kidclass.production.ProductionApi
import com.beldevia.kidclass.production.ProductionAuthApi
import com.beldevia.kidclass.production.ProductionContract
import com.beldevia.kidclass.production.ProductionMediaContract
import com.beldevia.kidclass.production.ProductionPlaybackResumeApi
import com.beldevia.kidclass.production.RedeemReceipt
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.UsageLimitStore
import com.tencent.kuikly.compose.ComposeContainer
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.ProvideTextStyle
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.setContent
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp
import com.tencent.kuikly.core.annotations.Page
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.coroutines.delay

/**
 * Kuikly page registered under ROOT_PAGE_NAME. It holds no app state itself. It only installs the
 * Compose tree and the bridge to the native media page.
 */
@Page(ROOT_PAGE_NAME)
class BeldeviaRootPage : ComposeContainer() {
    /**
     * Content is set during willInit, after the base class has initialised. The bound method
     * reference lets composables open media without holding the page.
     */
    override fun willInit() {
        super.willInit()
        setContent { ExperienceRoot(::openLocalMedia) }
    }

    /**
     * Builds the router parameters for one episode. episode_ids is sent as a JSON string nested
     * inside the parameters, not as an object: for the map {a to 1} the value is the text
     * {"a":"1"}. An empty map, as passed when resuming playback, gives the text {}.
     */
    internal fun openLocalMedia(route: EpisodeRouteData, episodeIds: Map<String, String>) {
        val encodedIds = JSONObject().also { result -> episodeIds.forEach { (slug, id) -> result.put(slug, id) } }
        val parameters = JSONObject()
            .put("episode_slug", route.slug)
            .put("content_version", EXPERIENCE_CONTENT_VERSION)
            .put("initial_position_millis", route.initialPositionMillis)
            .put("episode_ids", encodedIds.toString())
        // The router module is looked up by its registered name on each call. The page opened is
        // LOCAL_MEDIA_ROUTE_NAME, with the parameters built above.
        acquireModule<RouterModule>("KRRouterModule").openPage(LOCAL_MEDIA_ROUTE_NAME, parameters)
    }
}

/**
 * Ten minutes: 10 × 60_000 = 600_000 ms between background session refreshes.
 */
private const val SESSION_REFRESH_INTERVAL_MILLIS = 10 * 60_000L

/**
 * Root composable. It holds the whole app state, feeds events to the reducer, runs queued effects
 * and keyed background jobs, then draws the screen for the current route with any overlays after
 * it.
 */
@Composable
fun ExperienceRoot(openLocalMedia: (EpisodeRouteData, Map<String, String>) -> Unit) {
    // State is created once per composition. Preview mode starts already signed in. A subject slug
    // saved earlier by LastSubjectStore replaces the default selection, while a null slug keeps
    // the initial one.
    var state by remember {
        val initial = if (PreviewMode.active) {
            ExperienceAppState.initial(AuthState.Authenticated)
        } else {
            ExperienceAppState.initial()
        }
        val slug = LastSubjectStore.subjectSlug()
        mutableStateOf(if (slug != null) initial.copy(selectedSubjectSlug = slug) else initial)
    }

    // Reduce an event while keeping effects that have not been interpreted yet.
    fun dispatch(event: Event) {
        // Example: if state still holds effects [A] that the effect runner has not taken yet, and
        // reduce returns [B], the new state carries [A, B]. A is then not lost when two events
        // arrive before the runner resumes.
        val pending = state.effects
        val next = state.reduce(event)
        state = if (pending.isNotEmpty()) next.copy(effects = pending + next.effects) else next
    }

    // Keyed on the route, so the crash screen label follows every navigation.
    LaunchedEffect(state.route) {
        CrashContext.screen = state.route.toString()
    }

    val authenticatedForCrash = state.authState is AuthState.Authenticated
    // Keyed on the signed-in flag. The flush runs when the flag turns true, or on first
    // composition if already signed in. It does not run again while the flag stays the same.
    LaunchedEffect(authenticatedForCrash) {
        if (state.authState is AuthState.Authenticated) CrashContext.flush()
    }

    val authenticatedForSubject = state.authState is AuthState.Authenticated
    // Saves the selected subject whenever it changes or sign-in completes. While signed out,
    // changes are not saved.
    LaunchedEffect(state.selectedSubjectSlug, authenticatedForSubject) {
        if (state.authState is AuthState.Authenticated) LastSubjectStore.save(state.selectedSubjectSlug)
    }
    LaunchedEffect(Unit) {
        // Installed once. The lambda reads state.canGoBack at each back press, so it sees the
        // current state rather than the state at install time.
        SystemBack.install({ state.canGoBack }) {
            dispatch(Event.Back)
        }
    }
    // Each time catalogue content arrives or the auth state changes, and both are ready,
    // entitlements and learning progress are requested again through the reducer.
    LaunchedEffect(state.home.content, state.authState) {
        if (state.home.content != null && state.authState is AuthState.Authenticated) {
            dispatch(Event.RefreshEntitlements)
            dispatch(Event.RefreshLearningProgress)
        }
    }

    // Effect runner. Effects are taken out of state before any is run, so events dispatched from
    // synchronous callbacks start from an empty queue instead of re-adding the same effects.
    // interpretEffect is not a suspend function, so the whole loop finishes before the key change
    // caused by the clear restarts this block.
    val pendingEffects = state.effects
    LaunchedEffect(pendingEffects) {
        if (pendingEffects.isNotEmpty()) {
            state = state.copy(effects = emptyList())
            pendingEffects.forEach { effect ->
                interpretEffect(
                    effect,
                    { dispatch(it) },
                    openLocalMedia,
                )
            }
        }
    }

    // Count the login code cooldown down once per second, whatever the auth state.
    LaunchedEffect(state.cooldownSeconds) {
        // A zero or negative count ends the effect at once, so nothing is scheduled. Starting at
        // 60, the count reaches 0 after sixty ticks and the chain stops.
        if (state.cooldownSeconds <= 0) return@LaunchedEffect
        delay(1_000L)
        // Each tick changes cooldownSeconds, which restarts this effect and gives one tick per
        // second until zero.
        state = state.copy(cooldownSeconds = state.cooldownSeconds - 1)
    }
    // Resume a pending playback handoff once signed in on the home route with
    // the catalogue loaded.
    LaunchedEffect(state.route, state.authState, state.home.content) {
        if (
            state.route == AppRoute.Home &&
            state.authState is AuthState.Authenticated &&
            state.home.content != null
        ) {
            // claim() yields a pending handoff or null. An unknown slug or an out-of-range
            // position is dropped without opening anything.
            ProductionPlaybackResumeApi.claim()?.let { pending ->
                val route = ProductionMediaContract.routeForGeneratedSlug(pending.episodeSlug)
                // durationSeconds × 1_000 converts to milliseconds, and both ends of the range are
                // inclusive. For a 300 s episode, positions 0..300_000 are accepted.
                if (route != null && pending.positionMillis in 0..route.durationSeconds * 1_000) {
                    // Opens with an empty episode id map, so the media page receives episode_ids
                    // as {}.
                    openLocalMedia(route.copy(initialPositionMillis = pending.positionMillis), emptyMap())
                }
            }
        }
    }

    // Any navigation away from the audio player stops playback.
    LaunchedEffect(state.route) {
        // Also runs on first composition, before any audio route has been shown.
        if (state.route !is AppRoute.Audio) AudioPlaybackEngine.stop()
    }

    // Refresh the session periodically while signed in.
    LaunchedEffect(state.authState is AuthState.Authenticated) {
        // Preview mode never refreshes the session.
        if (PreviewMode.active) return@LaunchedEffect
        while (state.authState is AuthState.Authenticated) {
            delay(SESSION_REFRESH_INTERVAL_MILLIS)
            // The first refresh comes one full interval after sign-in. This check stops a refresh
            // from starting if sign-out happened during the wait.
            if (state.authState !is AuthState.Authenticated) break
            // Only LoggedOut or Revoked results are dispatched. A successful refresh, or any other
            // outcome, leaves state as it is.
            ProductionAuthApi.refresh { authState ->
                if (authState is AuthState.LoggedOut || authState is AuthState.Revoked) {
                    dispatch(Event.AuthResult(authState))
                }
            }
        }
    }

    // Check for a client update once, after login.
    var updateProbed by remember { mutableStateOf(false) }
    // updateProbed is remembered across auth changes, so logging out and back in does not probe
    // again while this composition lives. It is set before the call, so a second trigger cannot
    // start another check.
    LaunchedEffect(state.authState is AuthState.Authenticated) {
        if (
            !PreviewMode.active &&
            !updateProbed &&
            state.authState is AuthState.Authenticated
        ) {
            updateProbed = true
            // The result goes back as ClientUpdateChecked. The reducer's clientUpdate field is
            // what ClientUpdateCard later shows.
            ClientUpdateProbe.check { check -> dispatch(Event.ClientUpdateChecked(check)) }
        }
    }

    // Compulsory rest enforcement. The counter runs only while authenticated.
    var usedMillis by remember { mutableStateOf(0L) }
    var restLocked by remember { mutableStateOf(false) }
    // The lock always sets challenge before setting restLocked, so these initial numbers are never
    // shown.
    var challenge by remember { mutableStateOf(23 to 45) }
    // Counts one second per loop while a positive limit is set and the lock is off. A limit of 0
    // or less pauses counting without resetting usedMillis. The count is kept only in remembered
    // state.
    LaunchedEffect(state.authState is AuthState.Authenticated) {
        if (state.authState !is AuthState.Authenticated) return@LaunchedEffect
        while (true) {
            delay(1_000)
            // The limit is read on every tick, so a changed setting applies within a second.
            val limit = UsageLimitStore.limitMinutes()
            if (limit > 0 && !restLocked) {
                usedMillis += 1_000
                // Example: a 20-minute limit locks once usedMillis reaches 20 × 60_000 =
                // 1_200_000, after 1,200 counted seconds.
                if (usedMillis >= limit.toLong() * 60_000) {
                    // Derive the unlock challenge from the elapsed time.
                    challenge = 10 + (usedMillis % 80).toInt() to 10 + (usedMillis % 73).toInt()
                    restLocked = true
                    // Playback stops at the moment of locking, so audio does not continue behind
                    // the lock.
                    AudioPlaybackEngine.stop()
                }
            }
            // Leaves the loop once signed out. usedMillis and restLocked are remembered, so they
            // carry over to the next sign-in.
            if (state.authState !is AuthState.Authenticated) break
        }
    }

    // All text below uses the theme font unless a call sets its own.
    ProvideTextStyle(TextStyle(fontFamily = StarPlanetTheme.fontFamily)) {
        // Each route maps to its own screen. Questions and Support draw HomeScreen first and their
        // own screen after it, so Home stays underneath.
        when (state.route) {
            AppRoute.Login -> LoginScreen(state) { dispatch(it) }
            AppRoute.Loading -> LoadingScreen()
            AppRoute.Error -> CatalogErrorScreen(state.message) { dispatch(it) }
            AppRoute.Home -> HomeScreen(state) { dispatch(it) }
            is AppRoute.Audio -> AudioScreen(state) { dispatch(it) }
            is AppRoute.Video -> VideoScreen(state) { dispatch(it) }
            is AppRoute.Episodes -> EpisodesScreen(state) { dispatch(it) }
            is AppRoute.Questions -> {
                HomeScreen(state) { dispatch(it) }
                QuestionsScreen(state) { dispatch(it) }
            }
            AppRoute.Redeem -> RedeemScreen(state) { dispatch(it) }
            is AppRoute.Profile -> ProfileScreen(state) { dispatch(it) }
            AppRoute.Support -> {
                HomeScreen(state) { dispatch(it) }
                SupportScreen(state) { dispatch(it) }
            }
        }
        (state.overlay as? AppOverlay.Message)?.let { message ->
            MessageOverlay(message.text) { dispatch(Event.Back) }
        }

        // Offer the client update only on the home route, with no overlay,
        // until it has been seen.
        val update = state.clientUpdate?.takeIf {
            state.route == AppRoute.Home &&
                state.overlay == AppOverlay.None &&
                !state.clientUpdateSeen
        }
        // Both buttons go through the reducer. Opening the link happens only when the reducer
        // emits OpenClientUpdate.
        if (update != null) {
            ClientUpdateCard(
                update = update,
                onUpdate = { dispatch(Event.OpenClientUpdate) },
                onLater = { dispatch(Event.DismissClientUpdate) },
            )
        }

        // The rest lock is emitted last, after the route and every overlay. Solving the challenge
        // resets the counter to zero, so a full limit must pass before the next lock.
        if (restLocked) {
            RestLockScreen(
                challenge.first,
                challenge.second,
            ) {
                usedMillis = 0L
                restLocked = false
            }
        }
    }
}

/**
 * Message card over the same dim scrim as the update prompt. A tap on the scrim or on 知道了 calls
 * onDismiss; the title line shows only when one is given.
 */
@Composable
internal fun MessageOverlay(
    text: String,
    title: String? = null,
    onDismiss: () -> Unit,
) {
    StarPressButton(
        onClick = onDismiss,
        modifier = Modifier.fillMaxSize(),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0x66000000),
            contentColor = StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
        pressScale = false,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(StarPlanetTheme.page, RoundedCornerShape(28.dp))
                    .padding(horizontal = 40.dp, vertical = 26.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                title?.let {
                    Text(it, fontSize = 19.sp, fontWeight = FontWeight.Bold, color = StarPlanetTheme.ink)
                    Spacer(Modifier.height(10.dp))
                }
                Text(text, fontSize = 14.sp, lineHeight = 20.sp, color = StarPlanetTheme.inkSoft)
                Spacer(Modifier.height(20.dp))
                // A 999.dp corner radius is more than half the button height, so the corners merge
                // into fully rounded ends.
                StarPressButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = StarPlanetTheme.fieldRim,
                        contentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(horizontal = 26.dp, vertical = 10.dp),
                ) {
                    Text(
                        text = "知道了",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = StarPlanetTheme.fontFamily
                    )
                }
            }
        }
    }
}

/**
 * Full-screen update prompt. onLater is reached both from the scrim and from the 稍后 button, so it
 * must cope with being the result of either path. The scrim colour is ARGB, and 0x66 alpha is
 * 102/255, about 40% black. pressScale is off so the whole screen does not react visibly to a
 * tap, and zero content padding lets the inner Box cover the entire scrim.
 */
@Composable
private fun ClientUpdateCard(
    update: ClientUpdate,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    // 全屏半透明蒙层，点击即「稍后」。
    StarPressButton(
        onClick = onLater,
        modifier = Modifier.fillMaxSize(),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0x66000000),
            contentColor = StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
        pressScale = false,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // 更新卡本体，居中于蒙层之上。
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(StarPlanetTheme.page, RoundedCornerShape(28.dp))
                    .padding(horizontal = 40.dp, vertical = 26.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("发现新版本", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = StarPlanetTheme.ink)
                Spacer(Modifier.height(10.dp))
                // publishedLabel is placed directly in front of the sentence, with no separator.
                Text(
                    "${update.publishedLabel}发布的新版本已经可以下载，更新后再继续学习吧",
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    color = StarPlanetTheme.inkSoft,
                )
                Spacer(Modifier.height(20.dp))
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // 稍后（次要）。
                    StarPressButton(
                        onClick = onLater,
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = StarPlanetTheme.muteFill,
                            contentColor = StarPlanetTheme.ink,
                        ),
                        contentPadding = PaddingValues(horizontal = 26.dp, vertical = 10.dp),
                    ) {
                        Text("稍后", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    // 更新（主要）。
                    StarPressButton(
                        onClick = onUpdate,
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = StarPlanetTheme.fieldRim,
                            contentColor = Color.White,
                        ),
                        contentPadding = PaddingValues(horizontal = 26.dp, vertical = 10.dp),
                    ) {
                        Text("去更新", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// Runs one effect of the root page. In preview mode the preview catalog answers it; otherwise
// remote loads and saves need an access token, a missing token is reported as logged out, and
// each result is posted back as an event.
private fun interpretEffect(
    effect: Effect,
    dispatch: (Event) -> Unit,
    openLocalMedia: (EpisodeRouteData, Map<String, String>) -> Unit,
) {
    // A non-null preview catalog sends every effect to interpretPreviewEffect. In that mode, no
    // production call is made.
    val preview = PreviewMode.catalog
    if (preview != null) {
        interpretPreviewEffect(preview, effect, dispatch, openLocalMedia)
        return
    }
    when (effect) {
        // Unlike the periodic refresh in ExperienceRoot, every refresh result here is dispatched,
        // success included.
        Effect.RestoreSession -> ProductionAuthApi.refresh { dispatch(Event.AuthResult(it)) }
        is Effect.RequestOtp -> ProductionAuthApi.requestOtp(effect.phoneE164) { result -> dispatch(Event.AuthResult(result)) }
        is Effect.VerifyOtp -> ProductionAuthApi.verifyOtp(
            effect.phoneE164,
            effect.code,
            ProductionAuthApi.deviceId(),
        ) { result -> dispatch(Event.AuthResult(result)) }
        is Effect.LoadHome -> {
            // The same pattern repeats for each token-bound effect below. The token is read once
            // when the effect runs, and a missing one becomes AuthResult(LoggedOut) with no
            // request. Each result is tagged with the effect's operationId so the reducer can
            // match it to its request.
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
                // Routed through handleLoadSeriesResult, which reports a failure as SeriesFailed
                // carrying the slug rather than as ApiFailed.
                ProductionApi.loadSeries(token, effect.slug) { result -> handleLoadSeriesResult(dispatch, effect, result) }
            }
        }
        is Effect.LoadTasks -> {
            val token = ProductionAuthApi.accessTokenOrNull()
            if (token == null) {
                dispatch(Event.AuthResult(AuthState.LoggedOut))
            } else {
                // The requested subject slug travels with the loaded tasks, so the reducer knows
                // which subject they belong to.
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
                // A failed question is reported under ai: plus the operation id, while a success
                // keeps the bare id.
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
                // The idempotency key is read from the command before the request and returned
                // with a success, tying the receipt to that attempt.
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
                // The request cursor is passed back with the loaded page, so the reducer knows
                // which page the result answers.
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
                // The API value is not used on success. The event carries the episode id and the
                // new state: true here, false for RemoveFavorite.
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
                ProductionApi.removeFavorite(token, effect.episodeId) { result ->
                    when (result) {
                        is ApiResult.Success -> dispatch(Event.FavoriteChanged(effect.operationId, effect.episodeId, false))
                        is ApiResult.Failure -> dispatch(Event.ApiFailed(effect.operationId, result.kind, result.code))
                    }
                }
            }
        }
        // A successful load is merged through mergeLearningProgress with no event dispatched. A
        // failed load changes nothing.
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
        is Effect.OpenEpisode -> openLocalMedia(effect.route.copy(initialPositionMillis = effect.route.initialPositionMillis
            .takeIf { it > 0 } ?: PlaybackResumeMemory.recall(effect.route.slug)), effect.episodeIds)
        is Effect.PlayAudio -> startAudio(effect.route, effect.episodeId, dispatch)
        // Stops playback directly. No event follows.
        Effect.StopAudio -> AudioPlaybackEngine.stop()
        // Whatever auth state logout reports is dispatched as is.
        Effect.Logout -> ProductionAuthApi.logout { dispatch(Event.AuthResult(it)) }
        // Opens the fixed update URL from ProductionContract through ExternalLinks.
        Effect.OpenClientUpdate -> ExternalLinks.open(ProductionContract.CLIENT_UPDATE_URL)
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
                // Keeps only entitlements whose state is exactly "active", reduced to a set of
                // series ids. For example, [(s1, active), (s2, expired), (s1, active)] gives {s1}.
                // An empty or all-inactive list gives an empty set.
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

// Answers effects from the local preview catalog instead of the production API.
private fun interpretPreviewEffect(
    preview: PreviewCatalog, effect: Effect, dispatch: (Event) -> Unit,
    openLocalMedia: (EpisodeRouteData, Map<String, String>) -> Unit,
) = when (effect) {
    // Preview sessions are always restored as signed in.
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
    // Learning progress is not synced in preview. The else branch ignores the effects not listed
    // here: RequestOtp, VerifyOtp, Redeem, Logout, OpenClientUpdate, LoadLearningSummary and
    // LoadEntitlements.
    Effect.SyncLearningProgress -> Unit
    else -> Unit
}

/**
 * Asks the API for a playback URL for a remote episode and starts the engine with it. A local
 * source starts nothing here.
 */
private fun startAudio(route: EpisodeRouteData, episodeId: String, dispatch: (Event) -> Unit) {
    // Converts the duration to milliseconds, e.g. 300 s becomes 300_000.
    val durationMillis = route.durationSeconds * 1000
    when (route.source) {
        is EpisodeMediaSource.Local -> Unit
        is EpisodeMediaSource.Remote -> {
            // With no token, reports logged out and returns without a request.
            val token = ProductionAuthApi.accessTokenOrNull() ?: return dispatch(Event.AuthResult(AuthState.LoggedOut))
            // The call is asynchronous. The route, episode id and duration are captured for the
            // callback.
            ProductionApi.authorizePlayback(token, route.slug) { result ->
                when (result) {
                    is ApiResult.Success -> {
                        val authorization = result.value
                        // The authorization is used only if it names the requested slug. Otherwise
                        // it counts as a failed authorization. For the start position, a positive
                        // route value wins; 0 or less falls back to the position remembered for
                        // the slug, so 45_000 stays 45_000.
                        if (authorization.episodeSlug == route.slug) AudioPlaybackEngine.playRemote(
                            episodeSlug = route.slug,
                            url = authorization.url,
                            episodeId = episodeId,
                            initialPositionMillis = route.initialPositionMillis.takeIf { it > 0 }
                                ?: PlaybackResumeMemory.recall(route.slug),
                            durationMillis = durationMillis,
                        ) else dispatch(Event.PlaybackAuthorizationFailed)
                    }
                    is ApiResult.Failure -> if (result.kind == ApiFailureKind.AuthExpired) {
                        // Expired auth signs the user out. Any other failure kind only reports a
                        // playback authorization failure.
                        dispatch(Event.AuthResult(AuthState.LoggedOut))
                    } else {
                        dispatch(Event.PlaybackAuthorizationFailed)
                    }
                }
            }
        }
    }
}

/**
 * Runs request with the current access token. When none is held, it dispatches
 * AuthResult(LoggedOut) and skips the request.
 */
private fun withAccessToken(dispatch: (Event) -> Unit, request: (String) -> Unit) {
    val token = ProductionAuthApi.accessTokenOrNull() ?: return dispatch(Event.AuthResult(AuthState.LoggedOut))
    request(token)
}

/**
 * Turns one result into one event: success through the success mapper, failure as ApiFailed under
 * the given operation id.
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

/**
 * The requested slug goes back with either outcome, so the reducer can tell which series the
 * result is for.
 */
private fun handleLoadSeriesResult(
    dispatch: (Event) -> Unit,
    effect: Effect.LoadSeries,
    result: ApiResult<SeriesDetail>,
) = when (result) {
    is ApiResult.Success -> dispatch(Event.SeriesLoaded(effect.operationId, effect.slug, result.value))
    is ApiResult.Failure -> dispatch(Event.SeriesFailed(effect.operationId, effect.slug, result.kind))
}

/**
 * A failure is reported under "redeem:" plus the operation id, the id the reducer waits on for a
 * pending redeem.
 */
private fun handleRedeemResult(
    effect: Effect.Redeem,
    dispatch: (Event) -> Unit,
    idempotencyKey: String,
    result: ApiResult<RedeemReceipt>,
) = dispatchResult(result, "redeem:${effect.operationId}", dispatch) { receipt ->
    Event.RedeemSucceeded(effect.operationId, idempotencyKey, receipt)
}

/**
 * Generic route screen. It shows the route's title, a detail line taken from the overlay when
 * there is one, and a back button that sends Event.Back.
 */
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
            text = route.placeholderTitle(),
            color = Color(0xFF17253A),
            fontSize = 22.sp,
        )
        // None gives no detail line. Tasks shows a reading message with its subject slug, and
        // Message shows its own text.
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
        // remember(onEvent) keeps one click lambda across recompositions until onEvent changes.
        StarPressButton(
            onClick = remember(onEvent) { { onEvent(Event.Back) } },
            modifier = Modifier.height(48.dp),
        ) { Text("返回") }
    }
}

@Composable
private fun LoadingScreen() {
    // The logo is centred in a box of 52% of the width and 70% of the height. Fit scales it inside
    // that box without cropping.
    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Image(
            painter = rememberAsyncImagePainter(model = StarPlanetArt.loadingLogo),
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).fillMaxWidth(0.52f).fillMaxHeight(0.7f),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun CatalogErrorScreen(reason: String?, onEvent: (Event) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF7F3EA)).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null reason falls back to the built-in catalogue-unavailable text.
        Text(
            text = reason ?: "课程目录暂不可用，请稍后再试",
            color = Color(0xFF9B2C2C),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(12.dp))
        // The retry goes through the reducer as RetryCatalog.
        StarPressButton(onClick = { onEvent(Event.RetryCatalog) }, modifier = Modifier.height(48.dp)) {
            Text("重新加载课程")
        }
    }
}

/**
 * Gives each route a title. The when has no else branch, so a new AppRoute variant fails to
 * compile until it gets a title here.
 */
private fun AppRoute.placeholderTitle(): String = when (this) {
    AppRoute.Home -> "成长课堂"
    is AppRoute.Video -> "视频课程"
    is AppRoute.Audio -> "音频课程"
    is AppRoute.Episodes -> "课程选集"
    is AppRoute.Questions -> "明远叔叔答疑"
    AppRoute.Redeem -> "线上兑换"
    is AppRoute.Profile -> "个人中心"
    AppRoute.Support -> "帮助与支持"
    AppRoute.Login -> "短信登录"
    AppRoute.Loading -> "正在加载"
    AppRoute.Error -> "加载失败"
}
