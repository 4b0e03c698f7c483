/*
 * Tests ProductionAuthClient's OTP login, refresh and logout against a scripted transport and an
 * in-memory refresh-token store. Every request is recorded in requests and answered by the current
 * answer function, which reply replaces; until it does, requests fail as offline. Each test checks
 * the returned AuthState, what was sent, and whether the refresh token in the store and the access
 * token in memory were kept, replaced or cleared. Most refusals collapse to the one generic
 * failure message, while a few error codes get their own.
 */
package com.beldevia.kidclass.production

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProductionAuthClientTest {
    /**
     * Keeps the refresh token in a field the tests read and set directly; the device id is a fixed
     * 43-character value.
     */
    private class MemoryStore(var token: String? = null) : RefreshSessionStore {
        override fun loadRefreshToken() = token
        override fun saveRefreshToken(refreshToken: String) { token = refreshToken }
        override fun clear() { token = null }
        override fun deviceId() = "d".repeat(43)
    }

    private val requests = mutableListOf<AuthHttpRequest>()
    /**
     * Default transport throws IOException, so a call made before any reply behaves as if offline.
     */
    private var answer: (AuthHttpRequest) -> AuthHttpResponse = { throw IOException("offline") }
    private val store = MemoryStore()
    /**
     * The transport records each request before answering it, so tests can check the URL, body and
     * Authorization header sent.
     */
    private val client = ProductionAuthClient({ requests += it; answer(it) }, store)

    private fun reply(status: Int, body: String = "", finalUrl: String? = null) {
        // A body is labelled JSON only when non-empty; the final URL defaults to the request URL,
        // meaning no redirect occurred.
        answer = { AuthHttpResponse(status, if (body.isEmpty()) "" else "application/json", body, finalUrl ?: it.url) }
    }

    /**
     * Builds the backend error envelope with code, message and request_id; the malformed case
     * below omits request_id.
     */
    private fun error(code: String) = obj("error" to obj("code" to code, "message" to "出错了", "request_id" to "req-1")).toString()

    private val refresh = "r".repeat(43)
    private val tokens = obj(
        "access_token" to "access.token-1", "refresh_token" to refresh, "token_type" to "Bearer", "expires_in" to 900,
        "session_id" to uuid(1), "user_id" to uuid(2), "child_profile_id" to null,
    )

    /**
     * Most rejected or malformed answers end in this one failure message.
     */
    private val generic = AuthState.Failed("登录服务暂不可用，请稍后再试")

    @Test
    fun otpRequestAwaitsTheCodeOnlyForAWellFormedChallenge() {
        reply(202, obj("challenge_id" to "ch-1", "expires_in" to 60).toString())
        // Surrounding spaces are trimmed and the number is sent in +86 form to the OTP request
        // URL.
        assertEquals(AuthState.AwaitingCode(60), client.requestOtp(" 13812345678 "))
        assertEquals("+8613812345678", JSONObject(requests.single().body).getString("phone"))
        assertEquals(ProductionContract.OTP_REQUEST_URL, requests.single().url)

        // The challenge is refused when expires_in is fractional, too large (601 where 60 passes),
        // or the response came from another final URL.
        reply(202, obj("challenge_id" to "ch-1", "expires_in" to 60.5).toString())
        assertEquals(generic, client.requestOtp("13812345678"))
        reply(202, obj("challenge_id" to "ch-1", "expires_in" to 601).toString())
        assertEquals(generic, client.requestOtp("13812345678"))
        reply(202, obj("challenge_id" to "ch-1", "expires_in" to 60).toString(), finalUrl = "https://elsewhere.example/otp")
        assertEquals(generic, client.requestOtp("13812345678"))
        // A number that is not a mainland mobile never leaves the device.
        requests.clear()
        // A mainland mobile number starts with 1 followed by 3 to 9, so a number starting 12 fails
        // before any request.
        assertEquals(generic, client.requestOtp("12812345678"))
        assertTrue(requests.isEmpty())
    }

    @Test
    fun failureMessagesFollowTheErrorCodeExceptForRateLimiting() {
        // A 429 yields the rate-limit message whatever the code; unknown codes, empty bodies and
        // redirects give the generic message.
        val cases = listOf(
            Triple(400, error("OTP_INVALID"), "验证码不对或已过期，请重新获取"),
            Triple(403, error("USER_BLOCKED"), "账号已停用，请联系客服微信"),
            Triple(403, error("OTP_NOT_ALLOWED"), "该账号不能使用这个验证码"),
            Triple(429, error("OTP_INVALID"), "请求过于频繁，请稍后再试"),
            Triple(500, "", "登录服务暂不可用，请稍后再试"),
            Triple(400, error("SOMETHING_ELSE"), "登录服务暂不可用，请稍后再试"),
            // A malformed envelope is not trusted for its code.
            Triple(400, obj("error" to obj("code" to "OTP_INVALID", "message" to "x")).toString(), "登录服务暂不可用，请稍后再试"),
            Triple(302, "", "登录服务暂不可用，请稍后再试"),
        )
        cases.forEach { (status, body, message) ->
            reply(status, body)
            // The status and body label each assertion so a failing case can be identified.
            assertEquals("$status $body", AuthState.Failed(message), client.verifyOtp("13812345678", "123456", "device_1"))
        }
        // No failure stores a refresh token.
        assertNull(store.token)
    }

    @Test
    fun verifiedTokensAreKeptOnlyWhenTheWholeResponseIsValid() {
        // A fractional expires_in or a changed user_id rejects the whole response, so nothing is
        // kept.
        reply(200, tokens.toString().replace("\"expires_in\":900", "\"expires_in\":900.0"))
        assertEquals(generic, client.verifyOtp("13812345678", "123456", "device_1"))
        reply(200, tokens.with("user_id" to "00000000-0000-0000-0000-000000000002"))
        assertEquals(generic, client.verifyOtp("13812345678", "123456", "device_1"))
        assertNull(store.token)
        assertNull(client.accessTokenOrNull())

        requests.clear()
        // A five-digit code is refused locally and never sent.
        assertEquals(generic, client.verifyOtp("13812345678", "12345", "device_1"))
        assertTrue(requests.isEmpty())

        reply(200, tokens.toString())
        // A number already in +86 form is accepted; success stores the refresh token and keeps the
        // access token in memory.
        assertEquals(AuthState.Authenticated, client.verifyOtp("+8613812345678", "123456", "device_1"))
        assertEquals(refresh, store.token)
        assertEquals("access.token-1", client.accessTokenOrNull())
    }

    @Test
    fun refreshOutcomesDecideWhetherTheSessionSurvives() {
        // Without a stored refresh token no request is made.
        assertEquals(AuthState.LoggedOut, client.refresh())
        assertTrue(requests.isEmpty())

        store.token = refresh
        answer = { throw IOException("offline") }
        // A network failure keeps the refresh token for a later retry, and the request body
        // carried it.
        assertEquals(AuthState.Failed("网络异常，请检查网络后重试"), client.refresh())
        assertEquals(refresh, store.token)
        assertEquals(refresh, JSONObject(requests.last().body).getString("refresh_token"))

        reply(401)
        // A 401 means the session was revoked, so the stored token is erased.
        assertEquals(AuthState.Revoked, client.refresh())
        assertNull(store.token)

        store.token = refresh
        // A 503 with an error code also erases the stored token, though it reports the generic
        // failure rather than Revoked.
        reply(503, error("MAINTENANCE"))
        assertEquals(generic, client.refresh())
        assertNull(store.token)

        store.token = refresh
        // A successful refresh replaces the stored token with the rotated one from the response.
        reply(200, tokens.with("refresh_token" to "s".repeat(43)))
        assertEquals(AuthState.Authenticated, client.refresh())
        assertEquals("s".repeat(43), store.token)
    }

    @Test
    fun logoutSendsTheBearerAndErasesTheSessionWhateverTheAnswer() {
        // Logging in first gives logout an access token to send.
        reply(200, tokens.toString())
        client.verifyOtp("13812345678", "123456", "device_1")
        reply(500)
        // Even with a 500 answer the client reports LoggedOut and clears both tokens; the request
        // carries the bearer and an empty body.
        assertEquals(AuthState.LoggedOut, client.logout())
        assertEquals("Bearer access.token-1", requests.last().authorization)
        assertEquals("", requests.last().body)
        assertNull(store.token)
        assertNull(client.accessTokenOrNull())
        // Without a token nothing is sent.
        requests.clear()
        assertEquals(AuthState.LoggedOut, client.logout())
        assertTrue(requests.isEmpty())
    }
}
