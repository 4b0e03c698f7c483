package com.beldevia.kidclass

import android.content.Intent
import com.beldevia.kidclass.production.AudioPlaybackEngine
import com.beldevia.kidclass.production.AudioPlaybackSnapshot
import com.beldevia.kidclass.production.LastSubjectStore
import com.beldevia.kidclass.production.PlaybackResumeMemory
import com.beldevia.kidclass.production.ProductionApi
import com.beldevia.kidclass.production.ProductionAuthApi
import com.beldevia.kidclass.production.ProductionContract
import com.beldevia.kidclass.production.ProductionProgressApi
import com.beldevia.kidclass.production.ProgressAck
import com.beldevia.kidclass.production.ProgressSession
import com.beldevia.kidclass.production.RedeemCode
import com.beldevia.kidclass.production.RedeemReceipt
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.UsageLimitStore
import com.beldevia.kidclass.production.await
import com.beldevia.kidclass.production.eventually
import com.beldevia.kidclass.production.installAuth
import com.beldevia.kidclass.production.profileOf
import com.beldevia.kidclass.production.server
import com.beldevia.kidclass.production.signIn
import com.beldevia.kidclass.production.success
import java.io.File
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

/** Sign-in, session, home, update prompt, rest lock and back: each job driven through the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SignInHomeJobsTest {
    @Before
    fun signedOutUser() {
        installAuth()
        // Sessions outlive a test in this JVM's auth client: each test starts as a signed-out user.
        ProductionAuthApi.invalidateLocalSession()
        UsageLimitStore.saveLimitMinutes(0)
    }

    @After
    fun defaultSettings() {
        // The stores outlive the test too: later tests start with no usage limit on the default subject.
        UsageLimitStore.saveLimitMinutes(0)
        LastSubjectStore.save("general")
    }

    private fun openedLink(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /** Types [phone], agrees and asks for a code; the app shows the code step. */
    private fun AppDriver.requestCode(phone: String): AppDriver =
        type(phone).tapIconAfter("+86").tapIconAfter("《隐私政策》").waitFor("请输入验证码")

    /** A new user signs in with the code the stand-in issued and reaches home. */
    private fun signedIn(phone: String): AppDriver {
        val app = AppDriver().idle(1_000).requestCode(phone)
        return app.type(server.lastCode("+86$phone")!!).waitFor("视频专题")
    }

    @Test
    fun `sign in with the issued code lands on the home catalog`() {
        val app = AppDriver().idle(1_000)
        app.tap("《用户服务协议》")
        assertEquals("${ProductionContract.API_ORIGIN}/terms", openedLink())
        app.tap("《隐私政策》")
        assertEquals("${ProductionContract.API_ORIGIN}/privacy", openedLink())
        // Ten digits: the next button does nothing; eleven outside the mainland plan are refused.
        app.type("1390000001").tapIconAfter("+86").tapIconAfter("《隐私政策》")
        assertTrue(app.shows("登录/注册") && !app.shows("请输入验证码"))
        app.type("12900000011").tapIconAfter("《隐私政策》").waitFor("请输入正确的中国大陆手机号")
        assertTrue(app.inWindow("请输入正确的中国大陆手机号"))
        app.type("13900000011").tapIconAfter("《隐私政策》").waitFor("请输入验证码")
        assertTrue(app.shows("验证码已发送至+86 13900000011") && app.shows("重新获取（60）"))
        // The cooldown counts down, one step a second (plus a frame).
        assertTrue(app.later(5).shows("重新获取（5") && !app.shows("重新获取（60）"))
        // ✕ keeps the phone step; the new number gets its own code once the cooldown allows.
        app.tap("✕").type("13900000012")
        assertTrue(app.later(2).shows("登录/注册") && !app.shows("请输入验证码"))
        app.later(60).tapIconAfter("《隐私政策》").waitFor("验证码已发送至+86 13900000012")
        val code = server.lastCode("+8613900000012")!!
        // Five wrong codes use the code up; the cooldown still runs out and a new code can be had.
        (1..5).forEach { app.type(code.dropLast(1) + (code.last() - '0' + it) % 10).waitFor("验证码不对或已过期，请重新获取") }
        app.later(61).tap("重新获取").waitFor("重新获取（60）")
        app.type(server.lastCode("+8613900000012")!!).waitFor("视频专题")
        // The subject tabs and the subject's audio and video cards come from the server's catalog.
        assertTrue(listOf("语文", "数学", "英语", "科学", "听课", "看课").all(app::shows))
    }

    @Test
    fun `a relaunch restores the session by refresh and logout returns to sign-in`() {
        val app = signedIn("13900000021").relaunch().waitFor("视频专题")
        app.tap("个人中心").waitFor("设 置").tap("设 置").waitFor("退出登录").tap("退出登录").waitFor("登录/注册")
        // Signed out for good: the next launch starts at sign-in.
        assertTrue(app.relaunch().idle(1_000).waitFor("登录/注册").shows("请输入手机号"))
    }

    @Test
    fun `a session the server revoked returns to sign-in with its message`() {
        val app = signedIn("13900000031")
        server.backend.revokeSessions("+8613900000031")
        // The root refreshes the session every ten minutes.
        app.later(10 * 60).waitFor("登录已失效：这个账号可能刚在另一台设备登录，请重新登录")
        assertTrue(app.shows("登录/注册") && !app.shows("视频专题"))
    }

    @Test
    fun `switching subject by tab or swipe shows its content and is remembered`() {
        val app = signedIn("13900000041").tap("科学").waitFor("科学听课").tap("数学").waitFor("数学听课")
        // Too short a drag keeps the subject.
        assertTrue(app.swipe(-40f).shows("数学听课"))
        app.swipe(-400f).waitFor("英语听课")
        val again = app.relaunch().waitFor("视频专题")
        assertTrue(again.shows("英语听课"))
        again.swipe(400f).waitFor("数学听课")
    }

    @Test
    fun `entitlements and learning progress load in the background`() {
        val token = signIn("13900000051")
        val episode = success<SeriesDetail> { ProductionApi.loadSeries(token, "math-video-01", it) }.sections[0].episodes[0]
        val session = ProgressSession(profileOf(token).child.id, episode.id, episode.durationSeconds * 1000)
        await<ProgressAck> { ProductionProgressApi.report(token, session.nextSeek(60_000)!!, it) }
        success<RedeemReceipt> { ProductionApi.redeem(token, RedeemCode("MATH-2K7Q", UUID.randomUUID().toString()), it) }
        val app = AppDriver().waitFor("视频专题").tap("数学").waitFor("数学听课")
        val at = eventually { PlaybackResumeMemory.recall(episode.slug).takeIf { it > 0 } }
        // Episode 1 is a free preview; the redeemed code opens the rest, the synced progress marks episode 1.
        app.tap("视频专题").waitFor("一起看全部课程").tap("一起看全部课程").waitFor("继续看")
        assertFalse(app.shows("前往兑换"))
        // Opened from the grid, it starts where it was left.
        app.tap("01  数学看课")
        assertEquals(at, shadowOf(app.activity).nextStartedActivity.getIntExtra("initial_position_millis", 0))
    }

    @Test
    fun `a newer served APK shows the update card once`() {
        val application = RuntimeEnvironment.getApplication()
        val installed = File.createTempFile("installed", ".apk").apply { writeBytes(ByteArray(1_000)); deleteOnExit() }
        application.applicationInfo.sourceDir = installed.path
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).lastUpdateTime =
            Instant.parse("2026-01-01T00:00:00Z").toEpochMilli()
        val app = signedIn("13900000061").waitFor("发现新版本")
        assertTrue(app.shows("发布的新版本已经可以下载"))
        app.tap("稍后")
        assertFalse(app.shows("发现新版本"))
        app.tap("更多").back()
        assertTrue(app.shows("视频专题") && !app.shows("发现新版本"))
        // The next launch offers it again; the update action opens the download.
        val again = app.relaunch().waitFor("发现新版本").tap("去更新")
        assertEquals(ProductionContract.CLIENT_UPDATE_URL, openedLink())
        assertFalse(again.shows("发现新版本"))
    }

    @Test
    fun `a reached usage limit locks the app for rest and stops audio`() {
        // The device's player plays any source for an hour.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(3_600_000, 0) }
        val app = signedIn("13900000071").tap("个人中心").waitFor("设 置").tap("设 置").tap("使用时长提醒")
        app.back().back().waitFor("音频专题").tap("音频专题").waitFor("第1课").tap("01  ")
        eventually { AudioPlaybackEngine.snapshot().takeIf { it.playing } }
        app.later(15 * 60).waitFor("今天学得真棒！")
        assertEquals(AudioPlaybackSnapshot(), AudioPlaybackEngine.snapshot())
        val (a, b) = Regex("""(\d+) \+ (\d+)""").find(app.texts().joinToString())!!.destructured
        app.type("${a.toInt() + b.toInt() + 1}").tap("继续使用").waitFor("答案不对，再试一次")
        assertTrue(app.inWindow("答案不对，再试一次"))
        app.type("${a.toInt() + b.toInt()}").tap("继续使用")
        assertTrue(!app.shows("今天学得真棒！") && app.shows("01  "))
    }

    @Test
    fun `the back key walks back through overlays and routes, a message closes with its button`() {
        val app = signedIn("13900000081").tap("个人中心").waitFor("确认保存")
        // A blank nickname is refused in a message.
        app.type("").tap("确认保存").waitFor("请先填写昵称").tap("知道了")
        assertFalse(app.shows("请先填写昵称"))
        // A picker is an overlay over the route: the back key closes it first.
        app.tap("请选择年级").waitFor("现在上几年级啦").back()
        assertTrue(!app.shows("现在上几年级啦") && app.shows("确认保存"))
        app.tap("设 置").waitFor("退出登录").back()
        assertTrue(!app.shows("退出登录") && app.shows("确认保存"))
        assertTrue(app.back().shows("视频专题"))
    }
}
