package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Invoking it with an event runs experienceRootDispatch on the stored state holder.
 */
internal class ExperienceRoot13Dispatcher9(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
