package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Stores the MutableState reference and passes it along unchanged on every invoke.
 */
internal class ExperienceRoot13Dispatcher3(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
