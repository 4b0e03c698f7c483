package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Holds the state holder itself, so it never keeps a copy of the state value.
 */
internal class ExperienceRoot13Dispatcher12(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
