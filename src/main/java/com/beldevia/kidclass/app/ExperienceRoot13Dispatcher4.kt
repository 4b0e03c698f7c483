package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Function-typed event sink. All handling happens in experienceRootDispatch.
 */
internal class ExperienceRoot13Dispatcher4(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
