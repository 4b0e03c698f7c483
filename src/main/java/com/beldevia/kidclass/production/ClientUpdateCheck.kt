/*
 * These are the three outcomes of an update check, and only Available carries the served build.
 */
package com.beldevia.kidclass.production

sealed interface ClientUpdateCheck {
    data object UpToDate : ClientUpdateCheck
    data object Unavailable : ClientUpdateCheck
    data class Available(val update: ClientUpdate) : ClientUpdateCheck
}
