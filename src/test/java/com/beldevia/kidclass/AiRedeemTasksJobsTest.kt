/*
 * Each test signs in its own phone number, so accounts, redeemed codes and check-ins on the server
 * do not carry over between tests. The tests drive screens through AppDriver by their visible
 * Chinese texts and icon positions. Setting server.backend.down makes the next request fail, so
 * each failure path and its retry can be seen. Several assertions read the server's own record
 * through ProductionApi with the session token, which proves that the tap reached the backend and
 * did not only change the screen.
 */
package com.beldevia.kidclass

import android.content.Intent
import com.beldevia.kidclass.production.AiConsent
import com.beldevia.kidclass.production.CheckInStatus
import com.beldevia.kidclass.production.ProductionApi
import com.beldevia.kidclass.production.ProductionAuthApi
import com.beldevia.kidclass.production.ProductionContract
import com.beldevia.kidclass.production.eventually
import com.beldevia.kidclass.production.server
import com.beldevia.kidclass.production.signIn
import com.beldevia.kidclass.production.success
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** AI questions, redeem, weekly tasks and the support screen, through the running app and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AiRedeemTasksJobsTest {
    /** Signs [phone] in through the app's auth API, then launches the app, which restores the session. */
    private fun signedIn(phone: String): AppDriver {
        signIn(phone)
        return AppDriver().waitFor("个人中心")
    }

    /**
     * Non-null asserted, so it is read only after signedIn has created a session.
     */
    private val token get() = ProductionAuthApi.accessTokenOrNull()!!

    @Test
    fun `AI questions - consent granted on the server, bad lengths refused, a failed question retried, the conversation kept`() {
        val app = signedIn("13900001481")
        app.tapIconAfter("中心").waitFor("需要家长同意").tap("家长同意").waitFor("有什么想问的")
        assertTrue(success<AiConsent> { ProductionApi.loadAiConsent(token, it) }.granted)
        // 501 characters is one over the limit the message states.
        app.type("太".repeat(501)).tap("提问")
        assertTrue(app.shows("问题需为 1 至 500 个字符"))
        server.backend.down = true
        // The question fails while the backend is down, and the retry below resends the same text
        // once it is back.
        app.type("月亮为什么会变圆？").tap("提问").waitFor("明远叔叔暂时不在")
        server.backend.down = false
        app.tap("重试").waitFor("你问：「月亮为什么会变圆？」")
        assertTrue(app.shows("课里的好问题"))
        // Reopening the AI entry shows that the one successful conversation was saved.
        app.back().tapIconAfter("中心").waitFor("已保存 1 次对话")
        app.tap("提问")
        assertTrue(app.shows("问题需为 1 至 500 个字符"))
    }

    @Test
    fun `redeem - a failed redeem retried, the used code refused, the series playable and in the history`() {
        val app = signedIn("13900001482")
        app.tap("数学").tap("视频专题").waitFor("共 3 节").tap("共 3 节").waitFor("数学看课 第3课")
        // Before redeeming, the locked math series offers the way to redeem.
        assertTrue(app.shows("前往兑换"))
        app.back().back().tap("兑换")
        server.backend.down = true
        // A failed redeem is reported as unconfirmed, not as refused, and safe retry then
        // completes it.
        app.type("MATH-2K7Q").tap("确认激活").waitFor("网络暂不可用，结果尚未确认")
        server.backend.down = false
        app.tap("安全重试").waitFor("兑换成功")
        // Sending the code that already succeeded is refused as used.
        app.type("MATH-2K7Q").tap("确认激活").waitFor("这个兑换码已经用过了")
        // Another code can be sent after a refused one.
        app.type("ENGL-5WXY").tap("确认激活").waitFor("兑换成功")
        app.tap("兑换记录").waitFor("英语课包")
        assertTrue(app.shows("数学课包"))
        app.back().back().tap("视频专题").waitFor("共 3 节").tap("共 3 节").waitFor("数学看课 第3课")
        // The redeemed math series no longer asks for a code.
        assertFalse(app.shows("前往兑换"))
    }

    @Test
    fun `weekly tasks - the server's tasks and week, a locked day ignored, today's check-in recorded, a task opens its page`() {
        val app = signedIn("13900001483")
        app.tap("任务").waitFor("完成 1 集视频")
        assertTrue(app.shows("完成 3 集课程") && app.shows("完成 1 集音频"))
        // The seven day cells are found by content description, not by text.
        assertTrue((1..7).all { app.described("第${it}天") != null })
        // Waits until day 1 is offered for check-in before tapping anything.
        eventually { app.described("第1天，可签到") }
        app.tapOn("第3天")
        // Tapping a locked day records nothing on the server.
        assertFalse(success<CheckInStatus> { ProductionApi.loadCheckIn(token, it) }.signedToday)
        app.tapOn("第1天").waitFor("签到成功")
        assertTrue(app.shows("本轮已签到 1 天"))
        // The check-in on day 1 reached the server.
        assertTrue(success<CheckInStatus> { ProductionApi.loadCheckIn(token, it) }.signedToday)
        app.tap("知道了")
        assertTrue(app.described("第1天，已签到") != null && app.shows("/7"))
        // The first row (three lessons of any kind) opens the subject's audio page.
        app.tap("未完成").waitFor("一起听全部课程")
    }

    @Test
    fun `support - tiles and contact card show, back closes the card first, the update tile opens the update`() {
        // An installed build older and smaller than the one the server offers.
        val context = RuntimeEnvironment.getApplication()
        // A 1024-byte installed file, together with the update time below, makes the served build
        // count as newer.
        context.applicationInfo.sourceDir = File(context.cacheDir, "installed.apk").apply { writeBytes(ByteArray(1024)) }.path
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).lastUpdateTime =
            Instant.parse("2026-01-01T00:00:00Z").toEpochMilli()
        val app = signedIn("13900001484")
        // The update prompt is dismissed first so that it does not cover the more panel.
        app.waitFor("发现新版本").tap("稍后").tap("更多").waitFor("售后咨询")
        assertTrue(listOf("进步榜", "知识勋章", "购买咨询", "科学家集卡", "有新版本").all(app::shows))
        // Taps on an inert tile and on the card's text stay in the panel.
        app.tapOn("进步榜").tap("购买咨询").waitFor("联系客服").tapOn("客服邮箱：")
        assertTrue(app.shows("客服微信：") && app.shows("客服邮箱："))
        app.back()
        // Back closed only the contact card and left the panel open.
        assertTrue(app.shows("更新通知") && !app.shows("联系客服"))
        app.tap("更新通知")
        val opened = shadowOf(context).nextStartedActivity
        // Comparing pairs checks the intent's action and its data in one assertion.
        assertEquals(Intent.ACTION_VIEW to ProductionContract.CLIENT_UPDATE_URL, opened.action to opened.dataString)
    }
}
