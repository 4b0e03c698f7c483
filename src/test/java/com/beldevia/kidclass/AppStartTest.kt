package com.beldevia.kidclass

import com.beldevia.kidclass.kuikly.BeldeviaPageLoadProbe
import com.beldevia.kidclass.production.ProductionAuthApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun `a signed out start shows the sign-in screen`() {
        // A session that an earlier test in this JVM signed in is dropped, as a fresh install has none.
        if (ProductionAuthApi.accessTokenOrNull() != null) ProductionAuthApi.invalidateLocalSession()
        BeldeviaPageLoadProbe.reset()
        val app = AppDriver().idle(1_000)
        assertEquals(true, BeldeviaPageLoadProbe.result())
        assertTrue(app.shows("登录/注册"))
        assertTrue(app.shows("请输入手机号") && "[]" in app.texts())
        assertTrue(app.shows("《用户服务协议》") && app.shows("《隐私政策》"))
        // The next (get code) button is the icon button under the consent row.
        app.tapIconAfter("《隐私政策》")
    }
}
