/*
 * Pairs a URL with optional authorization; toString reports only whether authorization is present.
 */
package com.beldevia.kidclass.production

data class ProductionHttpRequest(
    val url: String,
    val authorization: String?
) {
    override fun toString(): String = "ProductionHttpRequest(url=$url, authenticated=${authorization != null})"
}
