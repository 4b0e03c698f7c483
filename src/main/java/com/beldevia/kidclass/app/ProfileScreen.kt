package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.layout.ContentScale

/**
 * Profile page: background art, tab content, drawers and a back button, all placed through
 * `scale`.
 */
@Composable
fun ProfileScreen(
    state: ExperienceAppState,
    onEvent: (Event) -> Unit,
) {
    // The `Unit` key sends the refresh once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onEvent(Event.RefreshLearningSummary) }
    // Outside a Profile route nothing is drawn. The refresh above is still requested, because the
    // effect is registered before this return.
    val tab = (state.route as? AppRoute.Profile)?.tab ?: return
    StarPlanetSurface(StarPlanetTheme.panelFill) { scale ->
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.profileFrame),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(scale.x(165), scale.y(215))
                    .width(scale.x(3526))
                    .height(scale.y(1744)),
                contentScale = ContentScale.FillBounds,
            )
            // Drawn after the frame, so the book overlaps it.
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.profileBook),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(scale.x(270), scale.y(162))
                    .width(scale.x(3300))
                    .height(scale.y(1797)),
                contentScale = ContentScale.FillBounds,
            )
            // 正文随 tab 切换；设置/反馈抽屉叠加其上。
            when (tab) {
                ProfileTab.Redemptions -> MascotLeafPage(this, scale, state, "兑换记录")
                ProfileTab.Company -> MascotLeafPage(this, scale, state, "企业介绍")
                ProfileTab.Favorites -> MascotLeafPage(this, scale, state, "我的收藏")
                else -> AvatarPage(this, scale, state, onEvent)
            }
            // Drawn after the first `when`, so it sits on top of it. Settings and Feedback fall to
            // `else` here too, leaving the avatar and personal pages visible under the drawer.
            when (tab) {
                ProfileTab.Redemptions -> RedemptionsPage(this, scale, state, onEvent)
                ProfileTab.Company -> CompanyPage(this, scale, onEvent)
                ProfileTab.Favorites -> FavoritesPage(this, scale, state, onEvent)
                else -> PersonalPage(this, scale, state, onEvent)
            }

            // The settings tab and service button are hidden while either drawer is open.
            if (tab != ProfileTab.Settings && tab != ProfileTab.Feedback) {
                SettingsTab(this, scale, onEvent)
                ServiceButton(this, scale, onEvent)
            }

            // 设置 / 反馈抽屉（testTag 后缀 Drawer）。
            ProfileDrawerOverlay(
                this,
                visible = tab == ProfileTab.Settings,
                testTag = "settingsDrawer",
                content = settingsDrawerContent(scale, tab, onEvent),
            )
            // Both drawers are always composed; only `visible` changes with the tab.
            ProfileDrawerOverlay(
                this,
                visible = tab == ProfileTab.Feedback,
                testTag = "serviceDrawer",
                content = serviceDrawerContent(scale, state, tab, onEvent),
            )

            // Composed last so it is drawn above the pages and drawers.
            StarBackButton(
                this,
                scale = scale,
                icon = StarPlanetArt.backWarm,
                onClick = { onEvent(Event.Back) },
            )
    }
}

private const val PROFILE_SAVE_ASPECT = 3.5220125f

// 生日年份可选范围。
val BIRTH_YEARS: IntRange = 2008..2026

// 年级选项。
private val PROFILE_GRADES = listOf(
    null,
    "preschool_small",
    "preschool_middle",
    "preschool_large",
    "primary_1",
    "primary_2",
    "primary_3",
    "primary_4",
    "primary_5",
    "primary_6",
)


// ── 意见反馈 ──
// 反馈分类：提交值与中文标签。
val FEEDBACK_CATEGORIES = listOf(
    "content" to "课程",
    "playback" to "播放",
    "account" to "账号",
    "other" to "其他",
)

// 反馈状态的中文标签。
private val FEEDBACK_STATUS_LABELS = mapOf(
    "submitted" to "已提交",
    "processing" to "处理中",
    "resolved" to "已解决",
    "closed" to "已关闭",
)

// 分类值到中文标签的查找表。
private val FEEDBACK_CATEGORY_LABELS by lazy { FEEDBACK_CATEGORIES.toMap() }

// 默认展示的反馈历史条数。
private const val FEEDBACK_HISTORY_SHOWN = 3

private const val WHEEL_LEAD = 2

// 头像页网格：起点、间距与格子尺寸。
private const val AVATAR_ORIGIN_X = 595
private const val AVATAR_ORIGIN_Y = 513
private const val AVATAR_PITCH_X = 394
private const val AVATAR_PITCH_Y = 393
private const val AVATAR_TILE = 280

private const val BIRTHDAY_CARD_W = 1980
private const val BIRTHDAY_CARD_H = 1760

private const val GRADE_CARD_W = 1980
private const val GRADE_CARD_H = 1400

private const val GRADE_COLUMNS = 3
/**
 * The form column starts 122 units right of the grade card: 1980 + 122 = 2102.
 */
private const val FORM_X = GRADE_CARD_W + 122
private const val FORM_W = 1191
private const val FORM_H = 144

private val PROFILE_FIELD_RIM = Color(0xFFFFCCA2)

private val PROFILE_FIELD_FILL = Color(0xFFFFFCF7)

// 表单选中态颜色。
private val PROFILE_FIELD_SELECTED = Color(0xFFFFE4C8)

private val PROFILE_FIELD_LABEL = Color(0xFFAA6A35)
