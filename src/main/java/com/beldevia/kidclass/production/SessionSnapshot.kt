/*
 * Holds optional session tokens that only this module can create and read.
 */
package com.beldevia.kidclass.production

class SessionSnapshot internal constructor(
    internal val accessToken: String?,
    internal val refreshToken: String?,
) {
    /**
     * Reports only whether a non-empty access token exists and never prints token values.
     */
    override fun toString(): String {
        return "SessionSnapshot(authenticated=${!accessToken.isNullOrEmpty()})"
    }
}
