package com.beldevia.kidclass.production

/**
 * Failure carries the kind and, when the backend named one, its error code.
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T>()
    data class Failure(val kind: ApiFailureKind, val code: String? = null) : ApiResult<Nothing>()
}
