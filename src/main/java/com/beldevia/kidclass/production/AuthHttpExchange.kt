/*
 * Pluggable single-method HTTP call for auth; may throw IOException.
 */
package com.beldevia.kidclass.production

import java.io.IOException

fun interface AuthHttpExchange {
    @Throws(IOException::class)
    fun execute(request: AuthHttpRequest): AuthHttpResponse
}
