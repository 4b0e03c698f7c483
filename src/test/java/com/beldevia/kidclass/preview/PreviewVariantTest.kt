package com.beldevia.kidclass.preview

import com.beldevia.kidclass.AppDriver
import com.beldevia.kidclass.app.PreviewMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The preview variant: the app started from the preview build (mvn -Ppreview) runs signed in on the sample catalog
 * without a server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PreviewVariantTest {
    @Test
    fun previewBuildStartsSignedInOnTheSampleCatalog() {
        // Only the preview build's PreviewInstaller installs a catalog; the release build installs none.
        val previewBuild = System.getProperty("kidclass.variant") == "preview"
        assertEquals(previewBuild, PreviewMode.active)
        if (!previewBuild) return
        val app = AppDriver().idle(1_000)
        assertTrue(app.texts().toString(), app.shows("每天一课，综合小知识慢慢积累"))

        app.tap("视频专题")
        assertTrue(app.texts().toString(), app.shows("全部课程") && app.shows("共 3 节"))
        app.back().tap("任务")
        assertTrue(app.texts().toString(), app.shows("完成 3 集课程"))

        app.back().tap("个人中心").type("小月亮").tap("确认保存")
        assertTrue(app.texts().toString(), app.shows("个人信息已保存"))

        app.tap("知道了").back().tapImage("asset://ui/subject/general/mascot.gif").type("月亮为什么会变圆").tap("提问")
        assertTrue(app.texts().toString(), app.shows("关于「月亮为什么会变圆」"))
    }
}
