package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Implements (Event) -> Unit over the given state holder, adding no logic of its own.
 */
internal class ExperienceRoot13Dispatcher6(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
