package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Keeps the state holder, not a snapshot, and passes it on each dispatch.
 */
internal class ExperienceRoot13Dispatcher7(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
