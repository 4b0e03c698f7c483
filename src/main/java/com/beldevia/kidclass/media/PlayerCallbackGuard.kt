/*
 * Filters stale player callbacks with a generation counter. arm increments the counter and issues
 * a token that carries the new value and the caller's authorization generation. disarm increments
 * the counter, which invalidates every earlier token. isCurrent accepts a token only while the
 * lifecycle is active and both generations still match.
 */
package com.beldevia.kidclass.media

internal class PlayerCallbackGuard {
    private var playerGeneration = 0L

    fun arm(authorizationGeneration: Long): PlayerCallbackToken {
        check(playerGeneration < Long.MAX_VALUE) {
            "player callback generation is exhausted"
        }
        playerGeneration += 1L
        return PlayerCallbackToken(playerGeneration, authorizationGeneration)
    }

    fun disarm() {
        check(playerGeneration < Long.MAX_VALUE) {
            "player callback generation is exhausted"
        }
        playerGeneration += 1L
    }

    fun isExact(token: PlayerCallbackToken): Boolean {
        return token.playerGeneration == playerGeneration
    }

    fun isCurrent(
        token: PlayerCallbackToken,
        authorizationGeneration: Long,
        lifecycleActive: Boolean
    ): Boolean {
        return lifecycleActive &&
            isExact(token) &&
            token.authorizationGeneration == authorizationGeneration
    }
}
