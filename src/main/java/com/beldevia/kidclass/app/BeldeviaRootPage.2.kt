package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldevia.kidclass.production.AudioPlaybackEngine
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.ClientUpdateProbe
import com.beldevia.kidclass.production.CrashContext
import com.beldevia.kidclass.production.EpisodeRouteData
import com.beldevia.kidclass.production.LastSubjectStore
import com.beldevia.kidclass.production.ProductionAuthApi
import com.beldevia.kidclass.production.ProductionMediaContract
import com.beldevia.kidclass.production.ProductionPlaybackResumeApi
import com.beldevia.kidclass.production.UsageLimitStore
import com.tencent.kuikly.compose.material3.ProvideTextStyle
import com.tencent.kuikly.compose.ui.text.TextStyle
import kotlinx.coroutines.delay

private const val SESSION_REFRESH_INTERVAL_MILLIS = 10 * 60_000L

@Composable
fun ExperienceRoot(openLocalMedia: (EpisodeRouteData, Map<String, String>) -> Unit) {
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
        val pending = state.effects
        val next = state.reduce(event)
        // Keep effects queued before this reduce ahead of the new ones, so an event dispatched
        // while effects are still pending never drops them.
        state = if (pending.isNotEmpty()) next.copy(effects = pending + next.effects) else next
    }

    LaunchedEffect(state.route) {
        CrashContext.setScreen(state.route.toString())
    }

    val authenticatedForCrash = state.authState is AuthState.Authenticated
    LaunchedEffect(authenticatedForCrash) {
        if (state.authState is AuthState.Authenticated) CrashContext.flush()
    }

    val authenticatedForSubject = state.authState is AuthState.Authenticated
    LaunchedEffect(state.selectedSubjectSlug, authenticatedForSubject) {
        // The subject is saved only while signed in.
        if (state.authState is AuthState.Authenticated) LastSubjectStore.save(state.selectedSubjectSlug)
    }
    LaunchedEffect(Unit) {
        // Installed once. The lambda reads the current state on each back press.
        SystemBack.install({ state.canGoBack }) {
            dispatch(Event.Back)
        }
    }
    LaunchedEffect(state.home.content, state.authState) {
        if (state.home.content != null && state.authState is AuthState.Authenticated) {
            dispatch(Event.RefreshEntitlements)
            dispatch(Event.RefreshLearningProgress)
        }
    }

    val pendingEffects = state.effects
    LaunchedEffect(pendingEffects) {
        if (pendingEffects.isNotEmpty()) {
            // Clear the queue before interpreting, so effects dispatched during interpretation
            // land in a fresh list and these are not run a second time.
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

    // Count the login code cooldown down once per second.
    LaunchedEffect(state.cooldownSeconds, state.authState) {
        if (state.authState !is AuthState.AwaitingCode || state.cooldownSeconds <= 0) return@LaunchedEffect
        delay(1_000L)
        // Each dispatch changes cooldownSeconds, which restarts this effect and gives one tick per
        // second until zero.
        dispatch(Event.AuthResult(AuthState.AwaitingCode(state.cooldownSeconds - 1)))
    }
    // Resume a pending playback handoff once signed in on the home route with
    // the catalogue loaded.
    LaunchedEffect(state.route, state.authState, state.home.content) {
        if (
            state.route == AppRoute.Home &&
            state.authState is AuthState.Authenticated &&
            state.home.content != null
        ) {
            ProductionPlaybackResumeApi.claim()?.let { pending ->
                val route = ProductionMediaContract.routeForGeneratedSlug(pending.episodeSlug)
                // Only positions inside the episode are resumed, e.g. a 300-second episode accepts
                // 0..300,000 ms.
                if (route != null && pending.positionMillis in 0..route.durationSeconds * 1_000) {
                    openLocalMedia(route.copy(positionMillis = pending.positionMillis), emptyMap())
                }
            }
        }
    }

    // Any navigation away from the audio player stops playback.
    LaunchedEffect(state.route) {
        if (state.route !is AppRoute.Audio) AudioPlaybackEngine.stop()
    }

    // Refresh the session periodically while signed in.
    LaunchedEffect(state.authState is AuthState.Authenticated) {
        if (PreviewMode.active) return@LaunchedEffect
        while (state.authState is AuthState.Authenticated) {
            delay(SESSION_REFRESH_INTERVAL_MILLIS)
            // Checked again after the ten-minute wait because sign-out may happen during it. Only
            // LoggedOut and Revoked results change state.
            if (state.authState !is AuthState.Authenticated) break
            ProductionAuthApi.refresh { authState ->
                if (authState is AuthState.LoggedOut || authState is AuthState.Revoked) {
                    dispatch(Event.AuthResult(authState))
                }
            }
        }
    }

    // Check for a client update once, after login.
    var updateProbed by remember { mutableStateOf(false) }
    LaunchedEffect(state.authState is AuthState.Authenticated) {
        if (
            !PreviewMode.active &&
            !updateProbed &&
            state.authState is AuthState.Authenticated
        ) {
            // Set before the check so signing in again in the same composition does not probe a
            // second time.
            updateProbed = true
            ClientUpdateProbe.check { check -> dispatch(Event.ClientUpdateChecked(check)) }
        }
    }

    // Compulsory rest enforcement. The counter runs only while authenticated.
    var usedMillis by remember { mutableStateOf(0L) }
    var restLocked by remember { mutableStateOf(false) }
    var challenge by remember { mutableStateOf(23 to 45) }
    LaunchedEffect(state.authState is AuthState.Authenticated) {
        if (state.authState !is AuthState.Authenticated) return@LaunchedEffect
        while (true) {
            delay(1_000)
            val limit = UsageLimitStore.limitMinutes()
            // Time is not counted while the lock screen is showing.
            if (limit > 0 && !restLocked) {
                usedMillis += 1_000
                // Minutes to milliseconds, e.g. 30 -> 1,800,000. A limit of zero or less turns
                // counting off.
                if (usedMillis >= limit.toLong() * 60_000) {
                    // Derive the unlock challenge from the elapsed time.
                    challenge = 10 + (usedMillis % 80).toInt() to 10 + (usedMillis % 73).toInt()
                    restLocked = true
                    AudioPlaybackEngine.stop()
                }
            }
            // Checked after each tick so the loop ends after sign-out. usedMillis is kept, so time
            // already used carries over to the next sign-in.
            if (state.authState !is AuthState.Authenticated) break
        }
    }

    ProvideTextStyle(TextStyle(fontFamily = StarPlanetTheme.fontFamily)) {
        when (state.route) {
            AppRoute.Login -> LoginScreen(state) { dispatch(it) }
            AppRoute.Loading -> LoadingScreen()
            AppRoute.Error -> CatalogErrorScreen(state.message) { dispatch(it) }
            AppRoute.Home -> HomeScreen(state) { dispatch(it) }
            is AppRoute.Audio -> AudioScreen(state) { dispatch(it) }
            is AppRoute.Video -> VideoScreen(state) { dispatch(it) }
            is AppRoute.Episodes -> EpisodesScreen(state) { dispatch(it) }
            is AppRoute.Questions -> {
                // The questions screen is drawn over the home screen.
                HomeScreen(state) { dispatch(it) }
                QuestionsScreen(state) { dispatch(it) }
            }
            AppRoute.Redeem -> RedeemScreen(state) { dispatch(it) }
            is AppRoute.Profile -> ProfileScreen(state) { dispatch(it) }
            AppRoute.Support -> {
                // The support screen is drawn over the home screen.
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
        if (update != null) {
            ClientUpdateCard(
                update = update,
                onUpdate = { dispatch(Event.OpenClientUpdate) },
                onLater = { dispatch(Event.DismissClientUpdate) },
            )
        }

        if (restLocked) {
            RestLockScreen(
                challenge.first,
                challenge.second,
            ) {
                // Unlocking restarts the count from zero, so the whole limit must pass again
                // before the next lock.
                usedMillis = 0L
                restLocked = false
            }
        }
    }
}
