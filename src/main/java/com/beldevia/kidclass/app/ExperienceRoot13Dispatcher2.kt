package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Callable as (Event) -> Unit. Each event goes to experienceRootDispatch with the stored state
 * holder.
 */
internal class ExperienceRoot13Dispatcher2(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
