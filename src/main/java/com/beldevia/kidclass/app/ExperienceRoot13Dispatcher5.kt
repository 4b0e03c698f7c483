package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Forwards each event, together with the captured MutableState, to experienceRootDispatch.
 */
internal class ExperienceRoot13Dispatcher5(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
