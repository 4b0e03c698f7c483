/*
 * Tests the shared HTTP rules: the URL allowlist every request builder must pass, decoding of
 * responses by status, content type and encoding, the mapping of statuses to failure kinds,
 * backend error-code extraction, and the JSON nesting limit. requireProductionUrl throws for any
 * method and URL it refuses, and allowed turns that into a Boolean. Builders that receive a bad
 * identifier either return null or throw IllegalArgumentException, depending on the builder.
 */
package com.beldevia.kidclass.production

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ProductionHttpRulesTest {
    private val api = ProductionContract.API_ORIGIN
    private val child = uuid(7)
    private val episode = "3f2a9c1e-5b7d-4e8f-9a0b-1c2d3e4f5a6b"

    /**
     * Note the argument order: requireProductionUrl takes the URL first, then the method.
     */
    private fun allowed(method: String, url: String) = runCatching { requireProductionUrl(url, method) }.isSuccess

    @Test
    fun requestsTheAppBuildsPassTheAllowlist() {
        // Every request built here must pass the allowlist; a failing URL is printed as the
        // assertion message.
        val requests = listOf(
            buildRedemptionsRequest("t", null),
            // The server's cursor is opaque: spaces, slashes, '=' and non-ASCII come back URL-encoded.
            buildRedemptionsRequest("t", "page 2/a+b=c~中*"),
            buildAiConversationsRequest("t", child),
            buildFavoritesRequest("t", child),
            buildSetFavoriteRequest("t", child, episode)!!,
            buildRemoveFavoriteRequest("t", child, episode)!!,
            buildFeedbackListRequest("t"),
            buildLearningProgressRequest("t"),
            buildPlaybackAuthorizationRequest("t", "math-video-01-2"),
            HttpRequest("GET", ProductionContract.seriesUrl("math-video-01"), "t"),
            HttpRequest("GET", ProductionContract.tasksUrl("science"), "t"),
            HttpRequest("GET", "$api/api/v1/catalog/covers/c-0123456789abcdef0123456789abcdef", "t"),
            HttpRequest("GET", "$api/api/v1/client-config", "t"),
            HttpRequest("PATCH", "$api/api/v1/me", "t"),
        )
        requests.forEach { request -> assertEquals(request.url, true, allowed(request.method, request.url)) }
    }

    @Test
    fun otherOriginsPathsMethodsAndQueriesAreRefused() {
        // Refused: other hosts, http, explicit port, user info, fragments, unknown paths, wrong
        // methods, uppercase or extended ids, missing or malformed child ids, empty or
        // lowercase-escaped cursors, unknown parameters, limits outside 1 to 50 at these bounds,
        // an unlisted subject and a short cover id.
        val refused = listOf(
            "GET" to "https://api.other.example/api/v1/me",
            "GET" to "http://${api.removePrefix("https://")}/api/v1/me",
            "GET" to "$api:443/api/v1/me",
            "GET" to "https://user@${api.removePrefix("https://")}/api/v1/me",
            "GET" to "$api/api/v1/me#profile",
            "GET" to "$api/api/v1/admin",
            "DELETE" to "$api/api/v1/me",
            "GET" to "$api/api/v1/catalog/home?debug=1",
            "PUT" to "$api/api/v1/favorites/${episode.uppercase()}",
            "PUT" to "$api/api/v1/favorites/$episode/extra",
            "GET" to "$api/api/v1/favorites",
            "GET" to "$api/api/v1/favorites?child_profile_id=7",
            "DELETE" to "$api/api/v1/favorites/$episode",
            "GET" to "$api/api/v1/ai/conversations?child_profile_id=$child&x=1",
            "GET" to "$api/api/v1/me/redemptions?cursor=",
            "GET" to "$api/api/v1/me/redemptions?cursor=a%2fb",
            "GET" to "$api/api/v1/me/redemptions?after=abc",
            "GET" to "$api/api/v1/feedback?limit=51",
            "GET" to "$api/api/v1/me/learning-progress?limit=0",
            "GET" to "$api/api/v1/me/tasks/current?subject_slug=art",
            "GET" to "$api/api/v1/catalog/covers/c-0123",
        )
        refused.forEach { (method, url) -> assertEquals("$method $url", false, allowed(method, url)) }
        // The favorite builder returns null for a non-UUID, while the AI builder and the playback
        // builder with an unknown slug throw.
        assertNull(buildSetFavoriteRequest("t", child, "not-a-uuid"))
        assertIllegal { buildAiConversationsRequest("t", "not-a-uuid") }
        assertIllegal { buildPlaybackAuthorizationRequest("t", "math-video-01-9") }
    }

    @Test
    fun responsesAreDecodedByStatusTypeAndEncoding() {
        val json = """{"ok":true}""".toByteArray()
        fun decode(status: Int, type: String?, body: ByteArray = json) = decodeProductionHttpResponse(status, type, body)
        fun body(result: ApiResult<HttpResponse>) = (result as ApiResult.Success).value.body
        // The media type and charset are matched case-insensitively, and UTF-8 is the only charset
        // parameter allowed.
        assertArrayEquals(json, body(decode(200, "application/json")))
        assertArrayEquals(json, body(decode(200, "Application/JSON; Charset=utf-8")))
        // A 204 yields an empty body even with JSON declared.
        assertEquals(0, body(decode(204, "application/json")).size)
        // Non-JSON or missing types, another charset, an extra parameter and invalid UTF-8 all
        // give InvalidResponse.
        listOf(
            decode(200, "text/plain"),
            decode(200, null),
            decode(200, "application/json; charset=ISO-8859-1"),
            decode(200, "application/json; charset=UTF-8; v=1"),
            decode(200, "application/json", byteArrayOf(0x7b, 0xff.toByte(), 0x7d)),
        ).forEach { assertEquals(ApiResult.Failure(ApiFailureKind.InvalidResponse), it) }
        // Error bodies pass on only when small and declared JSON.
        assertArrayEquals(json, body(decode(409, "application/json")))
        // An error body is dropped, leaving it empty, when not declared JSON or larger than 8 192
        // bytes; 8 193 spaces exceed that.
        assertEquals(0, body(decode(500, "text/html")).size)
        assertEquals(0, body(decode(400, "application/json", ByteArray(8_193) { ' '.code.toByte() })).size)
        // Statuses above 599 are outside HTTP and throw instead of mapping to a result.
        assertIllegal { decode(600, "application/json") }
    }

    @Test
    fun failureStatusesMapToKindsAndCarryTheBackendCode() {
        val kinds = mapOf(
            401 to ApiFailureKind.AuthExpired, 409 to ApiFailureKind.Conflict, 429 to ApiFailureKind.RateLimited,
            500 to ApiFailureKind.Unavailable, 599 to ApiFailureKind.Unavailable, 200 to null, 204 to null,
            400 to ApiFailureKind.InvalidResponse, 404 to ApiFailureKind.InvalidResponse,
            302 to ApiFailureKind.InvalidResponse, 100 to ApiFailureKind.InvalidResponse,
        )
        // 2xx maps to null; 401, 409 and 429 have their own kinds, 5xx is Unavailable and every
        // other status is InvalidResponse.
        kinds.forEach { (status, kind) -> assertEquals("$status", kind, mapProductionFailure(status)) }
        fun code(body: String) = backendErrorCode(HttpResponse(409, body.toByteArray()))
        // Whitespace around the colon is allowed; a code is returned only when it is in upper
        // case.
        assertEquals("CHECKIN_DATE_CHANGED", code("""{"error":{"code" : "CHECKIN_DATE_CHANGED","message":"x"}}"""))
        assertNull(code("""{"error":{"code":"not_upper"}}"""))
        assertNull(code(""))
        // This body fails twice over: code is not inside an error object, and the padding makes
        // the body exceed 8 192 bytes.
        assertNull(code("""{"code":"REDEEM_CODE_USED","pad":"${" ".repeat(8_192)}"}"""))
    }

    @Test
    fun jsonNestingIsBoundedAt64() {
        // 64 levels pass, and brackets inside a string literal are not counted toward depth.
        requireBoundedJsonNesting("[".repeat(64) + "\"[{\"" + "]".repeat(64))
        assertIllegal { requireBoundedJsonNesting("[".repeat(65) + "]".repeat(65)) }
        // Mismatched brackets are refused as well as depth 65.
        assertIllegal { requireBoundedJsonNesting("{\"a\":[}") }
    }

    private fun assertIllegal(block: () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { block() }
    }
}
