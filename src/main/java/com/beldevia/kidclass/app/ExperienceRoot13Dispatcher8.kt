package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Event callback object that delegates entirely to experienceRootDispatch with its state.
 */
internal class ExperienceRoot13Dispatcher8(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
