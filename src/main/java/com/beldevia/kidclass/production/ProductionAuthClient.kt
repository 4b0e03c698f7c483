package com.beldevia.kidclass.production

import org.json.JSONObject

/**
 * Keeps the access token in memory and the refresh token in the session store, and turns every
 * server reply into an AuthState. A reply is accepted only if it comes from the requested URL and
 * matches the expected shape exactly.
 */
class ProductionAuthClient(
    private val exchange: AuthHttpExchange,
    private val sessionStore: RefreshSessionStore,
) {
    /**
     * Guards accessToken, so a reader on one thread and a token update or clear on another never
     * interleave.
     */
    private val lock = Any()
    private var accessToken: String? = null

    /**
     * Any thrown exception becomes the generic failure, including a failed shape or range check.
     * The challenge_id is checked but not returned.
     */
    fun requestOtp(phone: String): AuthState {
        return try {
            val normalizedPhone = normalizeMainlandPhone(phone)
            val url = ProductionContract.OTP_REQUEST_URL
            val response = exchange.execute(
                AuthHttpRequest(url = url, body = JSONObject().put("phone", normalizedPhone).toString()),
            )
            // The origin check comes before the status check, so even an error reply from another
            // URL is rejected.
            requireExactResponseAuthority(response, url)
            if (response.status != 202) return mapFailure(response)
            val body = requireJson(response)
            require(body.hasExactKeys(setOf("challenge_id", "expires_in"))) { "OTP challenge shape differs" }
            requireBoundedAscii(body.getString("challenge_id"), minLength = 1, maxLength = 128)
            // The safe cast rejects non-Int values such as 300.0 or "300". For example, 300 gives
            // AwaitingCode(300), while 0 or 601 fails the require and becomes the generic failure.
            val expiresIn = body.get("expires_in") as? Int
            require(expiresIn != null && expiresIn in 1..600) { "OTP expiry differs" }
            AuthState.AwaitingCode(expiresInSeconds = expiresIn)
        } catch (e: Exception) {
            AuthState.Failed(GENERIC_FAILURE)
        }
    }

    fun verifyOtp(phone: String, code: String, deviceId: String): AuthState = try {
        val normalizedPhone = normalizeMainlandPhone(phone)
        val otp = requireOtpCode(code)
        // The device ID is checked locally before any request is sent.
        require(DEVICE_PATTERN.matches(deviceId)) { "device ID differs" }
        val body = JSONObject()
            .put("phone", normalizedPhone)
            .put("code", otp)
            .put("platform", "app")
            .put("device_id", deviceId)
            .put("nickname", "小朋友")
            .toString()
        val url = ProductionContract.OTP_VERIFY_URL
        // The origin check and all token validation happen inside acceptTokenResponse.
        acceptTokenResponse(exchange.execute(AuthHttpRequest(url, body)), url)
    } catch (e: Exception) {
        AuthState.Failed(GENERIC_FAILURE)
    }

    fun refresh(): AuthState {
        // With no stored refresh token, the result is LoggedOut and no request is made.
        val refreshToken = sessionStore.loadRefreshToken() ?: return AuthState.LoggedOut
        return try {
            val url = ProductionContract.REFRESH_URL
            val body = JSONObject()
                .put("refresh_token", refreshToken)
                .put("platform", "app")
                .put("device_id", sessionStore.deviceId())
                .toString()
            val response = exchange.execute(AuthHttpRequest(url, body))
            requireExactResponseAuthority(response, url)
            // A 401 means the server rejected the refresh token, so both tokens are dropped.
            if (response.status == 401) {
                eraseSession()
                AuthState.Revoked
            } else {
                val state = acceptTokenResponse(response, url)
                // A mapped 4xx/5xx failure also clears the session. A thrown validation error goes
                // to the catch instead and leaves the stored session in place.
                if (state !is AuthState.Authenticated) eraseSession()
                state
            }
        } catch (e: Exception) {
            AuthState.Failed("网络异常，请检查网络后重试")
        }
    }

    fun logout(): AuthState {
        // The token is copied under the lock, and the lock is released before the network call so
        // other threads are not blocked.
        val bearer = synchronized(lock) { accessToken }?.let { "Bearer $it" }
        try {
            if (bearer != null) {
                val url = ProductionContract.LOGOUT_URL
                val response = exchange.execute(AuthHttpRequest(url = url, body = "", authorization = bearer))
                requireExactResponseAuthority(response, url)
                // A non-204 status or a non-empty body throws here and is swallowed below.
                require(response.status == 204 && response.body.isEmpty()) { "logout response differs" }
            }
        } catch (e: Exception) {
            // The local session is cleared even when the server call fails.
        } finally {
            // Runs on success, failure or skip, so logout always ends with no local tokens.
            eraseSession()
        }
        return AuthState.LoggedOut
    }

    fun accessTokenOrNull(): String? = synchronized(lock) { accessToken }

    fun deviceId(): String = sessionStore.deviceId()

    /**
     * Every field is validated before anything is stored, so a malformed reply never leaves a
     * half-updated session.
     */
    private fun acceptTokenResponse(response: AuthHttpResponse, requestedUrl: String): AuthState {
        requireExactResponseAuthority(response, requestedUrl)
        if (response.status != 200) return mapFailure(response)
        val body = requireJson(response)
        require(
            body.hasExactKeys(
                setOf(
                    "access_token",
                    "refresh_token",
                    "token_type",
                    "expires_in",
                    "session_id",
                    "user_id",
                    "child_profile_id",
                ),
            )
        ) { "token response shape differs" }
        val access = requireBoundedAscii(body.getString("access_token"), minLength = 1, maxLength = 8192)
        // A refresh token must be 43 to 512 characters.
        val refresh = requireBoundedAscii(body.getString("refresh_token"), minLength = 43, maxLength = 512)
        require(body.getString("token_type") == "Bearer") { "token type differs" }
        // Only the exact integer 900 passes; 900.0 or "900" fails.
        require(body.get("expires_in") == 900) { "token expiry differs" }
        require(UUID_PATTERN.matches(body.getString("session_id"))) { "session ID differs" }
        require(UUID_PATTERN.matches(body.getString("user_id"))) { "user ID differs" }
        // The key is known to exist, so opt yields either JSONObject.NULL for an explicit null or
        // the value itself.
        val childId = body.opt("child_profile_id")
        require(childId == JSONObject.NULL || (childId is String && UUID_PATTERN.matches(childId))) {
            "child profile ID differs"
        }
        // The refresh token is persisted before the access token is published in memory.
        sessionStore.saveRefreshToken(refresh)
        synchronized(lock) { accessToken = access }
        return AuthState.Authenticated
    }

    private fun mapFailure(response: AuthHttpResponse): AuthState {
        // Any status outside 400..599, such as 302, throws, and the caller's catch handles it.
        require(response.status in 400..599) { "auth response status differs" }
        // An empty error body yields a null code, which maps to the generic message.
        val code = if (response.body.isEmpty()) null else {
            val body = requireJson(response)
            require(body.hasExactKeys(setOf("error"))) { "error envelope differs" }
            val error = body.getJSONObject("error")
            require(error.hasExactKeys(setOf("code", "message", "request_id"))) { "error detail differs" }
            val code = requireBoundedAscii(error.getString("code"), minLength = 1, maxLength = 64)
            require(error.getString("message").length in 1..200) { "error message differs" }
            requireBoundedAscii(error.getString("request_id"), minLength = 1, maxLength = 128)
            code
        }
        return AuthState.Failed(
            when {
                // A 429 status shows the rate-limit message whatever error code the body carried.
                response.status == 429 -> RATE_LIMIT_FAILURE
                else -> authFailureMessage(code)
            },
        )
    }

    fun invalidateLocalSession() {
        eraseSession()
    }

    /**
     * The in-memory token is cleared first, then persistent storage.
     */
    private fun eraseSession() {
        synchronized(lock) { accessToken = null }
        sessionStore.clear()
    }

    private companion object {
        val DEVICE_PATTERN = Regex("^[A-Za-z0-9_-]{1,96}$")
        /**
         * Accepts only lowercase UUIDs with version digit 1 to 5 and variant digit 8, 9, a or b.
         */
        val UUID_PATTERN = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")

        const val BLOCKED_FAILURE = "账号已停用，请联系客服微信"
        const val GENERIC_FAILURE = "登录服务暂不可用，请稍后再试"
        const val OTP_INVALID_FAILURE = "验证码不对或已过期，请重新获取"
        const val OTP_NOT_ALLOWED_FAILURE = "该账号不能使用这个验证码"
        const val RATE_LIMIT_FAILURE = "请求过于频繁，请稍后再试"

        /**
         * A null or unrecognised code falls back to the generic message.
         */
        fun authFailureMessage(code: String?): String = when (code) {
            "OTP_INVALID" -> OTP_INVALID_FAILURE
            "USER_BLOCKED" -> BLOCKED_FAILURE
            "OTP_NOT_ALLOWED" -> OTP_NOT_ALLOWED_FAILURE
            else -> GENERIC_FAILURE
        }
    }
}
