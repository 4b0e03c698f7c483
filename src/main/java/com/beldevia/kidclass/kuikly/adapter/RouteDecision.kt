/*
 * Holds the result of route validation, and the optional fields carry data only when the route is
 * allowed.
 */
package com.beldevia.kidclass.kuikly.adapter

data class RouteDecision(
    val allowed: Boolean,
    val episodeSlug: String? = null,
    val contentVersion: String? = null,
    val initialPositionMillis: Int = 0,
    val episodeIds: Map<String, String> = emptyMap(),
)
