package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Implements the (Event) -> Unit function type, so it can be passed wherever an event callback is
 * expected.
 */
internal class ExperienceRoot13Dispatcher1(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
