/*
 * Resolves a child profile id and submits progress reports. Only canonical UUID ids are cached, in
 * a volatile field. A cache hit calls back at once on the calling thread. A miss fetches
 * /api/v1/me inside executeProductionWork and hands the result to postToProductionMain.
 */
package com.beldevia.kidclass.production

import org.json.JSONObject

object ProductionProgressApi {
    @Volatile
    private var cachedChildProfileId: String? = null

    fun rememberChildProfileId(id: String) {
        // A non-canonical id is ignored, and any earlier cached id stays in place.
        if (id.isCanonicalUuidValue()) {
            cachedChildProfileId = id
        }
    }

    fun forgetChildProfileId() {
        cachedChildProfileId = null
    }

    fun resolveChildProfileId(accessToken: String, callback: (String?) -> Unit) {
        cachedChildProfileId?.let {
            callback(it)
            return
        }
        executeProductionWork {
            // A network error, a missing child or id key, or a non-UUID id all become null, which
            // is passed on and not cached.
            val childId = try {
                val body = executeLegacyProductionRequest(
                    ProductionHttpRequest(
                        url = "${ProductionContract.API_ORIGIN}/api/v1/me",
                        authorization = "Bearer $accessToken"
                    )
                )
                JSONObject(body).getJSONObject("child").getString("id").takeIf { it.isCanonicalUuidValue() }
            } catch (e: Exception) {
                null
            }
            if (childId != null) cachedChildProfileId = childId
            postToProductionMain { callback(childId) }
        }
    }

    fun report(accessToken: String, report: ProgressReport, callback: (ProgressAck) -> Unit) {
        val request = buildProgressRequest(accessToken, report)
        // A report that buildProgressRequest cannot turn into a request is rejected at once,
        // without a network call.
        if (request == null) {
            callback(ProgressAck.Rejected)
            return
        }
        executeProductionRequest(request) { result ->
            val ack = when (result) {
                is ApiResult.Success -> parseProgressAck(result.value.body)
                is ApiResult.Failure -> if (result.kind == ApiFailureKind.Unavailable) {
                    ProgressAck.Unavailable
                } else {
                    ProgressAck.Rejected
                }
            }
            postToProductionMain { callback(ack) }
        }
    }
}
