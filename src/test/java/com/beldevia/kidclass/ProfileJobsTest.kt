/*
 * Checks the profile and settings pages end to end: nickname, birthday, grade and region edits,
 * avatars, favorites, redemption history, the company page, feedback, the usage limit and logout.
 * Every test signs in first and opens the profile through `profile()`, which waits a second after
 * launch and then for the save button; `settings(row)` builds on it to reach one settings row.
 * Server state is seeded and checked through ProductionApi, and outages are simulated by toggling
 * `server.backend.down` inside try/finally so later tests see a working backend. Picked photos
 * arrive by feeding a result to the shadow activity, with the content resolver serving a PNG made
 * in memory.
 */
package com.beldevia.kidclass

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.beldevia.kidclass.app.StarPlanetArt
import com.beldevia.kidclass.media.LocalMediaPlayerActivity
import com.beldevia.kidclass.production.AvatarStore
import com.beldevia.kidclass.production.FeedbackItem
import com.beldevia.kidclass.production.ProductionApi
import com.beldevia.kidclass.production.ProductionAuthApi
import com.beldevia.kidclass.production.RedeemCode
import com.beldevia.kidclass.production.RedeemReceipt
import com.beldevia.kidclass.production.UsageLimitStore
import com.beldevia.kidclass.production.customAvatarSource
import com.beldevia.kidclass.production.eventually
import com.beldevia.kidclass.production.profileOf
import com.beldevia.kidclass.production.server
import com.beldevia.kidclass.production.signIn
import com.beldevia.kidclass.production.success
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The profile jobs (J10-J16) through the running app and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class ProfileJobsTest {
    /**
     * Profile is ready once the save button shows; a second of idle first lets the launch settle.
     */
    private fun profile(): AppDriver = AppDriver().idle(1_000).tap("个人中心").waitFor("确认保存")

    private fun settings(row: String): AppDriver = profile().tap("设 置").tap(row)

    @Test
    fun `personal page refuses a blank nickname, saves the edits on the server and shows them after a relaunch`() {
        signIn("13900001311")
        var app = profile()
        // A nickname of spaces alone counts as blank and is refused with a message.
        app.type("  ").tap("确认保存")
        assertTrue(app.shows("请先填写昵称"))
        app.tap("知道了").type("小星星").tap("女 孩")
        // The birthday picker goes year, then month, then day, and is confirmed with its own
        // button.
        app.tap("请选择生日").tap("2018年").tap("3月").tap("15日").tap("就选这天")
        app.tap("请选择年级").tap("二年级")
        app.tap("说说你所在的城市")
        assertTrue(app.inWindow("北京市"))
        app.tap("浙江省").tap("宁波市")
        // Searching replaces the region picked from the lists.
        app.tap("浙江省 宁波市").type("苏州", 1).tap("江苏省 苏州市")
        app.tap("确认保存").waitFor("个人信息已保存").tap("知道了")
        val child = profileOf(ProductionAuthApi.accessTokenOrNull()!!).child
        // The server keeps codes, not labels: the gender, grade and region fields hold the values
        // listed below.
        assertEquals(
            listOf("小星星", "female", "2018-03-15", "primary_2", "320000", "320500"),
            listOf(child.nickname, child.gender, child.birthday, child.grade, child.provinceCode, child.cityCode),
        )
        // Tearing the activity down means the reopened page must show values read back, not ones
        // kept in the old screen.
        app.controller.pause().stop().destroy()
        app = profile()
        assertTrue("[小星星]" in app.texts() && app.shows("2018-03-15") && app.shows("二年级") && app.shows("江苏省 苏州市"))
    }

    @Test
    fun `a preset avatar and a picked photo show on home and profile`() {
        signIn("13900001312")
        val app = profile()
        // Picks the fifth preset avatar, whose index 4 is also what AvatarStore records.
        app.tapImage(StarPlanetArt.avatars[4]).back()
        assertEquals(4, AvatarStore.avatarIndex())
        assertTrue(StarPlanetArt.avatars[4] in app.images())
        app.tap("个人中心").waitFor("头 像").tapImage(StarPlanetArt.profileCamera)
        val shadow = shadowOf(app.activity)
        // Leaving the system picker without a photo changes nothing.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(StarPlanetArt.profileCamera in app.idle().images())
        app.tapImage(StarPlanetArt.profileCamera)
        val photo = Uri.parse("content://photos.example/kite.png")
        // A 96×64 PNG is encoded in memory as the picked photo's contents.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "png", it) }
        // The content resolver serves those bytes for the photo URI the picker result will carry.
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png.toByteArray()) }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        val custom = customAvatarSource()!!
        assertTrue(custom in app.idle().images())
        // After back, the custom avatar shows on home too.
        assertTrue(custom in app.back().images())
    }

    @Test
    fun `favorites list opens an episode, ignores a locked one and removes one on the server`() {
        val token = signIn("13900001314")
        // Lesson 1 is free and lesson 2 is locked for this account, which has no redemption.
        val (free, locked) = listOf("math-video-01-1", "math-video-01-2").map { server.catalog.episodeBySlug[it]!!.id }
        profileOf(token)
        // Favorites are set straight on the server, the locked lesson last so it is the newest.
        listOf(free, locked).forEach { id -> success<Unit> { ProductionApi.setFavorite(token, id, it) } }
        val app = settings("我的收藏").waitFor("数学看课 第2课")
        assertTrue(app.shows("数学看课 第1课"))
        // Tapping the locked lesson's unavailable label opens no player.
        app.tap("暂不可用")
        assertTrue(app.shows("数学看课 第2课") && shadowOf(app.activity).peekNextStartedActivity() == null)
        // The newest favorite (the locked lesson) is the first row.
        app.tap("♥")
        // The server's list ends up holding only the free lesson.
        eventually { success { ProductionApi.loadFavorites(ProductionAuthApi.accessTokenOrNull()!!, it) }.takeIf { list -> list.map { it.episodeId } == listOf(free) } }
        assertFalse(app.shows("数学看课 第2课"))
        // The remaining free lesson's study button starts the player with its slug.
        app.tap("去学习")
        val started = eventually { shadowOf(app.activity).nextStartedActivity }
        assertEquals(LocalMediaPlayerActivity::class.java.name, started.component?.className)
        assertEquals("math-video-01-1", started.getStringExtra("episode_slug"))
    }

    @Test
    fun `redemption history pages with load more and retries after a failure`() {
        val token = signIn("13900001313")
        // Three packs are redeemed in this order, so math is the oldest record.
        for (code in listOf("MATH-2K7Q", "ENGL-5WXY", "SCNC-4HJB")) {
            success<RedeemReceipt> { ProductionApi.redeem(token, RedeemCode(code, UUID.randomUUID().toString()), it) }
        }
        val app = settings("兑换记录").waitFor("加载更多")
        // The first page shows the two newest records, science and English; math waits for load
        // more.
        assertTrue(app.shows("科学课包") && app.shows("英语课包") && !app.shows("数学课包"))
        try {
            // With the backend down the next page fails and the retry button appears; `finally`
            // restores it for later tests.
            server.backend.down = true
            app.tap("加载更多").waitFor("重试加载")
        } finally {
            server.backend.down = false
        }
        app.tap("重试加载").waitFor("数学课包")
        // With math loaded there are no more pages, so neither paging button remains.
        assertFalse(app.shows("加载更多") || app.shows("重试加载"))
    }

    @Test
    fun `company page shows the company and opens support`() {
        signIn("13900001315")
        val app = settings("企业介绍").waitFor("示例企业")
        assertTrue(app.shows("示ICP备"))
        app.tap("帮助与支持").waitFor("售后咨询")
    }

    @Test
    fun `customer-service drawer refuses a blank message, sends feedback and lists it with its status`() {
        signIn("13900001316")
        val app = profile().tap("我是客服").waitFor("还没有提交过反馈")
        assertTrue(listOf("免费咨询电话", "商务合作邮箱", "资质信息查询").all(app::inWindow))
        // A message of spaces alone is refused, so no thank-you appears.
        app.type("   ", 1).tap("提交")
        assertFalse(app.shows("感谢反馈"))
        // The playback category is picked and the body sent with surrounding spaces.
        app.tap("播放").type("  视频一直在转圈 ", 1).tap("提交").waitFor("感谢反馈，我们已收到").waitFor("视频一直在转圈")
        assertTrue(app.shows("已提交") && app.shows("播放 · "))
        val item: FeedbackItem = success<List<FeedbackItem>> { ProductionApi.loadFeedback(ProductionAuthApi.accessTokenOrNull()!!, it) }.single()
        // The server stores the category code and the body trimmed of its spaces.
        assertEquals("playback" to "视频一直在转圈", item.category to item.body)
    }

    @Test
    fun `settings rows open their pages, the usage limit cycles and is kept, logout signs out`() {
        signIn("13900001317")
        val app = settings("账号资料")
        // The account page itself offers no logout.
        assertFalse(app.shows("退出登录"))
        app.tap("设 置").tap("用户反馈").waitFor("想说点什么")
        app.back().tap("帮助与支持").waitFor("售后咨询")
        // Opening the usage reminder and tapping it again moves the limit to 30 minutes.
        app.back().tap("使用时长提醒").tap("使用时长提醒")
        assertTrue(app.shows("30 分钟"))
        assertEquals(30, UsageLimitStore.limitMinutes())
        // Closing and reopening settings still shows 30, read back from the store.
        app.tap("×").tap("设 置")
        assertTrue(app.shows("30 分钟"))
        app.tap("退出登录").waitFor("登录/注册")
        // Logout drops the local token.
        assertNull(ProductionAuthApi.accessTokenOrNull())
    }
}
