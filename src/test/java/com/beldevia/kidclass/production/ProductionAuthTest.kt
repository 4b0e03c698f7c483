package com.beldevia.kidclass.production

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProductionAuthTest {
    private fun homeWith(token: String) = await<ApiResult<CatalogHome>> { ProductionApi.loadHome(token, it) }

    @Test
    fun signInWithTheIssuedCodeThenRefreshRotatesTheStoredTokenAndLogoutEndsTheSession() {
        val token = signIn("13800000101")
        assertEquals(AuthState.Authenticated, await { ProductionAuthApi.refresh(it) })
        // The stand-in ends a session whose rotated refresh token comes back, so a second refresh
        // only passes when the encrypted store gave back the new token.
        assertEquals(AuthState.Authenticated, await { ProductionAuthApi.refresh(it) })
        val current = ProductionAuthApi.accessTokenOrNull()!!
        assertNotEquals(token, current)
        assertEquals(ApiResult.Failure(ApiFailureKind.AuthExpired, "UNAUTHENTICATED"), homeWith(token))

        assertEquals(AuthState.LoggedOut, await { ProductionAuthApi.logout(it) })
        assertEquals(ApiFailureKind.AuthExpired, (homeWith(current) as ApiResult.Failure).kind)
        assertEquals(AuthState.LoggedOut, await { ProductionAuthApi.refresh(it) })
    }

    @Test
    fun aWrongCodeAsksForANewOneAndARepeatedRequestIsRateLimited() {
        installAuth()
        assertEquals(AuthState.AwaitingCode(300), await { ProductionAuthApi.requestOtp("13800000102", it) })
        val wrong = ((server.lastCode("+8613800000102")!!.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        assertEquals(
            AuthState.Failed("验证码不对或已过期，请重新获取"),
            await { ProductionAuthApi.verifyOtp("13800000102", wrong, ProductionAuthApi.deviceId(), it) },
        )
        assertEquals(AuthState.Failed("请求过于频繁，请稍后再试"), await { ProductionAuthApi.requestOtp("13800000102", it) })
    }

    @Test
    fun aSessionEndedOnTheServerRefreshesToRevokedAndIsErased() {
        signIn("13800000103")
        server.backend.revokeSessions("+8613800000103")
        assertEquals(AuthState.Revoked, await { ProductionAuthApi.refresh(it) })
        assertEquals(AuthState.LoggedOut, await { ProductionAuthApi.refresh(it) })
    }
}
