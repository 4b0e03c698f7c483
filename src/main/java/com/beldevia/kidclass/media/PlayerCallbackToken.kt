/*
 * Pairs the player generation issued by arm with an authorization generation, both compared by
 * PlayerCallbackGuard.
 */
package com.beldevia.kidclass.media

internal data class PlayerCallbackToken(
    val playerGeneration: Long,
    val authorizationGeneration: Long
)
