/*
 * Names the kinds of failure an ApiResult.Failure can carry.
 */
package com.beldevia.kidclass.production

enum class ApiFailureKind {
    AuthExpired,
    Conflict,
    RateLimited,
    Unavailable,
    InvalidResponse,
}
