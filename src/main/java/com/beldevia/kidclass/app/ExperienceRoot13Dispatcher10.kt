package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * Keeps the MutableState holder, not its value, and forwards each event with it.
 */
internal class ExperienceRoot13Dispatcher10(private val stateDelegate: MutableState<ExperienceAppState>) : (Event) -> Unit {
    override fun invoke(event: Event) = experienceRootDispatch(stateDelegate, event)
}
