package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * A function object: each call hands the event and the shared state holder to
 * experienceRootDispatch.
 */
internal class ExperienceRoot13Dispatcher11(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
