/*
 * Fetches client config without credentials, then the home catalog and two fixed series with a
 * bearer token, and parses them into a Loaded state. A request failure keeps its kind; any other
 * exception becomes an invalid-response failure.
 */
package com.beldevia.kidclass.production

class ProductionApiClient(
    private val fetch: (ProductionHttpRequest) -> String,
) {
    fun loadNow(accessToken: String): ProductionLoadState = try {
        // A token outside 1 to 8192 characters of letters, digits and ._~- throws here, before any
        // fetch runs, and the generic catch reports it as an invalid response.
        require(ACCESS_TOKEN.matches(accessToken)) { "access token differs" }
        val bearer = "Bearer $accessToken"
        parseProductionSnapshot(
            clientConfigDocument = fetch(ProductionHttpRequest("${ProductionContract.API_ORIGIN}/api/v1/client-config", null)),
            catalogDocument = fetch(ProductionHttpRequest("${ProductionContract.API_ORIGIN}/api/v1/catalog/home", bearer)),
            seriesDocuments = mapOf(
                "growth-audio-01" to fetch(
                    ProductionHttpRequest("${ProductionContract.API_ORIGIN}/api/v1/catalog/series/growth-audio-01", bearer)
                ),
                "growth-video-01" to fetch(
                    ProductionHttpRequest("${ProductionContract.API_ORIGIN}/api/v1/catalog/series/growth-video-01", bearer)
                ),
            ),
        ).let(ProductionLoadState::Loaded)
    } catch (failure: ProductionRequestException) {
        ProductionLoadState.Failed(productionFailureCategory(failure.kind))
    } catch (_: Exception) {
        ProductionLoadState.Failed(productionFailureCategory(ApiFailureKind.InvalidResponse))
    }

    private companion object {
        val ACCESS_TOKEN = Regex("^[A-Za-z0-9._~-]{1,8192}$")
    }
}
