package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable

/**
 * Renders the feedback history list from the shared app state.
 */
internal class ServiceDrawerHistoryLambda(private val scale: ProtoScale, private val state: ExperienceAppState) {
    @Composable
    operator fun invoke() = FeedbackHistoryList(scale, state)
}
