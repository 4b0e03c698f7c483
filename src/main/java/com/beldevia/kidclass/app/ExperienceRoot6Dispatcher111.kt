package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Implements (Event) -> Unit. Every invoke forwards to experienceRootDispatch with the stored
 * MutableState.
 */
internal class ExperienceRoot6Dispatcher111(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
