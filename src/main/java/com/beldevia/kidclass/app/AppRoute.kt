/*
 * Closed set of app screens: object routes take no arguments, while class routes carry the slug or
 * tab their screen needs and compare by value.
 */
package com.beldevia.kidclass.app

sealed interface AppRoute {
    data object Loading : AppRoute
    data object Login : AppRoute
    data object Home : AppRoute
    data object Redeem : AppRoute
    /**
     * Omitting sectionSlug gives null, so Episodes("x") equals Episodes("x", null).
     */
    data class Episodes(val seriesSlug: String, val sectionSlug: String? = null) : AppRoute
    data object Support : AppRoute
    data class Video(val subjectSlug: String) : AppRoute
    data class Audio(val subjectSlug: String) : AppRoute
    data object Error : AppRoute
    data class Questions(val subjectSlug: String) : AppRoute
    data class Profile(val tab: ProfileTab) : AppRoute
}
