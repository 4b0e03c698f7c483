/*
 * Draws a profile screen as an open book on a scaled design canvas: the Profile route's tab picks
 * a left page (avatar grid or mascot) and a right page (personal form, redemptions, favorites or
 * company info), and the Settings and Feedback tabs fade a drawer in over them. Data comes from
 * ExperienceAppState and intents leave through onEvent, except avatar and reminder choices, which
 * go straight to their stores. Unsaved form fields, picker choices and drafts live in remembered
 * Compose state. Scrim slabs sit at zIndex 20, drawer panels at 21 and drawer overlays at 30.
 * Small invoke-operator classes carry the parameters of single list items and drawer sections.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldevia.kidclass.production.AVATAR_CUSTOM
import com.beldevia.kidclass.production.AvatarPicker
import com.beldevia.kidclass.production.AvatarStore
import com.beldevia.kidclass.production.ExperienceMediaType
import com.beldevia.kidclass.production.FavoriteItem
import com.beldevia.kidclass.production.FeedbackItem
import com.beldevia.kidclass.production.RedemptionItem
import com.beldevia.kidclass.production.RegionCity
import com.beldevia.kidclass.production.RegionNames
import com.beldevia.kidclass.production.RegionProvince
import com.beldevia.kidclass.production.SubmitFeedback
import com.beldevia.kidclass.production.UpdateProfile
import com.beldevia.kidclass.production.UsageLimitStore
import com.beldevia.kidclass.production.UserProfile
import com.tencent.kuikly.compose.animation.AnimatedVisibility
import com.tencent.kuikly.compose.animation.core.animateDpAsState
import com.tencent.kuikly.compose.animation.core.spring
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.animation.fadeIn
import com.tencent.kuikly.compose.animation.fadeOut
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.*
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.ColumnScope
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.foundation.lazy.LazyListScope
import com.tencent.kuikly.compose.foundation.lazy.items
import com.tencent.kuikly.compose.foundation.lazy.rememberLazyListState
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.alpha
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.style.TextOverflow
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp
import com.tencent.kuikly.compose.ui.zIndex
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun ProfileScreen(
    state: ExperienceAppState,
    onEvent: (Event) -> Unit,
) {
    // Keyed on Unit, so RefreshLearningSummary is sent once when the screen enters composition,
    // not on each recomposition. It is launched before the route check below, so it is sent even
    // when the route is not a Profile route.
    LaunchedEffect(Unit) { onEvent(Event.RefreshLearningSummary) }
    // When the current route is not AppRoute.Profile the screen draws nothing. Otherwise the tab
    // decides both pages and which drawer is open.
    val tab = (state.route as? AppRoute.Profile)?.tab ?: return
    // StarPlanetSurface supplies the ProtoScale that maps design units to dp. Every offset and
    // size below is given in those units through scale.x, scale.y and scale.square.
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
            // The book is drawn after the frame, so it paints on top. Both images stretch with
            // FillBounds to exactly their scaled rectangles, so their aspect follows the screen
            // rather than the artwork.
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
                // The three list-style tabs share the mascot left page and differ only in the
                // bookmark title. Every other tab, Personal, Settings and Feedback included, shows
                // the avatar page.
                ProfileTab.Redemptions -> MascotLeafPage(this, scale, state, "兑换记录")
                ProfileTab.Company -> MascotLeafPage(this, scale, state, "企业介绍")
                ProfileTab.Favorites -> MascotLeafPage(this, scale, state, "我的收藏")
                else -> AvatarPage(this, scale, state, onEvent)
            }
            // The right page follows the same split. Settings and Feedback fall into the else
            // branch, so the personal form stays composed under an open drawer.
            when (tab) {
                ProfileTab.Redemptions -> RedemptionsPage(this, scale, state, onEvent)
                ProfileTab.Company -> CompanyPage(this, scale, onEvent)
                ProfileTab.Favorites -> FavoritesPage(this, scale, state, onEvent)
                else -> PersonalPage(this, scale, state, onEvent)
            }

            // The settings tab and the service mascot are left out while either drawer tab is
            // active.
            if (tab != ProfileTab.Settings && tab != ProfileTab.Feedback) {
                SettingsTab(scale, onEvent)
                ServiceButton(scale, onEvent)
            }

            // 设置 / 反馈抽屉（testTag 后缀 Drawer）。
            ProfileDrawerOverlay(
                visible = tab == ProfileTab.Settings,
                label = "settingsDrawer",
                content = { ProfileSettingsDrawerOverlay(scale, tab, onEvent)(this) },
            )
            // Both overlays are always composed, and AnimatedVisibility decides from the tab which
            // one shows. Switching straight from Settings to Feedback therefore fades one drawer
            // out while the other fades in.
            ProfileDrawerOverlay(
                visible = tab == ProfileTab.Feedback,
                label = "serviceDrawer",
                content = { ProfileServiceDrawerOverlay(scale, state, tab, onEvent)(this) },
            )

            // Back sends Event.Back, the same event the settings and service drawers send when
            // closed.
            StarBackButton(
                scale = scale,
                icon = StarPlanetArt.backWarm,
                onClick = { onEvent(Event.Back) },
            )
    }
}

/**
 * Width-to-height ratio of the save button. A width of 537 design units gives 537 / 3.5220125 ≈
 * 152.5 units of height before the 44dp floor.
 */
private const val PROFILE_SAVE_ASPECT = 3.5220125f

// 生日年份可选范围。
val BIRTH_YEARS: IntRange = 2008..2026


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

/**
 * Number of empty spacer rows placed before and after the values of each birthday wheel. With 2,
 * the first value is the third item in the list.
 */
private const val WHEEL_LEAD = 2

// 头像页网格：起点、间距与格子尺寸。
private const val AVATAR_ORIGIN_X = 595
/**
 * Top edge of the avatar grid in design units. Together with AVATAR_ORIGIN_X it forms the grid
 * column's offset.
 */
private const val AVATAR_ORIGIN_Y = 513
/**
 * 394 equals the 280-unit tile plus the 114-unit gap between tiles in an AvatarPage row.
 */
private const val AVATAR_PITCH_X = 394
/**
 * 393 equals the 280-unit tile plus the 113-unit gap between AvatarPage's rows.
 */
private const val AVATAR_PITCH_Y = 393
/**
 * Side of one avatar tile in design units. Tiles are coerced to at least 44dp, so they stay
 * tappable on small scales.
 */
private const val AVATAR_TILE = 280

/**
 * Birthday picker card size handed to PickerCard. The height also drives the wheel-area
 * calculation in BirthdayPicker.
 */
private const val BIRTHDAY_CARD_W = 1980
private const val BIRTHDAY_CARD_H = 1760

/**
 * Grade picker card size. The width also anchors FORM_X below.
 */
private const val GRADE_CARD_W = 1980
private const val GRADE_CARD_H = 1400

/**
 * Three grade pills per row, so the nine grades make three rows.
 */
private const val GRADE_COLUMNS = 3
/**
 * Left edge of the right page: 1980 + 122 = 2102 design units. It is shared by the personal form,
 * RightPageColumn and RightPageMessage, so moving it moves all three.
 */
private const val FORM_X = GRADE_CARD_W + 122
/**
 * Width of the right-page column in design units. FormRow's 841-unit value box plus its 50-unit
 * end padding take 891 of it, leaving about 300 units for the label.
 */
private const val FORM_W = 1191
/**
 * Visual height of one form field in design units, before the 30dp floor in
 * profileFieldVisualHeight.
 */
private const val FORM_H = 144

/**
 * Outline color of an unselected field plate. A selected plate uses StarPlanetTheme.fieldRim
 * instead.
 */
private val PROFILE_FIELD_RIM = Color(0xFFFFCCA2)

/**
 * Inner fill of an unselected field plate.
 */
private val PROFILE_FIELD_FILL = Color(0xFFFFFCF7)

// 表单选中态颜色。
private val PROFILE_FIELD_SELECTED = Color(0xFFFFE4C8)

/**
 * Color of field labels. It is also the text color of a selected gender pill.
 */
private val PROFILE_FIELD_LABEL = Color(0xFFAA6A35)

/**
 * 宝贝·头像页：书签“头 像”下的 3×3 头像矩阵。
 *
 * - 首格为“我的照片”相机按钮（AvatarPicker 选取 → AvatarStore 本地存储，索引记为 -2）；
 * - 其余 8 格为 StarPlanetArt 的预置头像，点哪个即选中并保存哪个，无确认保存。
 * 页底附当前账号行（[AccountLine]）。
 */
@Composable
private fun AvatarPage(scope: BoxScope, scale: ProtoScale, state: ExperienceAppState, onEvent: (Event) -> Unit) {
    // 已保存索引（重进恢复；点哪个独立换哪个，无确认保存）。0..7 = 预置头像，-2 = 自定义照片，其余按 0。
    var selectedAvatarIndex by remember { mutableStateOf(AvatarStore.avatarIndex().let { if (it in 0..7 || it == AVATAR_CUSTOM) it else 0 }) }
    // 自定义头像版本号；大于 0 时相机格显示自定义照片。
    var avatarVersion by remember { mutableStateOf(AvatarStore.customAvatarVersion()) }

    // BookmarkLabel places the title at the same spot on every left page.
    BookmarkLabel(scope, scale, "头 像")

    // 3×3 网格：首格为相机（自定义照片），其余 8 格为预置头像。
    Column(
        modifier = scope.run { Modifier.align(Alignment.TopStart) }.offset(scale.x(AVATAR_ORIGIN_X), scale.y(AVATAR_ORIGIN_Y)),
        verticalArrangement = Arrangement.spacedBy(scale.y(113)),
        horizontalAlignment = Alignment.Start,
    ) {
        (0..2).forEach { rowIndex ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(scale.x(114)),
                verticalAlignment = Alignment.Top,
            ) {
                (0..2).forEach { colIndex ->
                    val tileIndex = rowIndex * 3 + colIndex
                    // tileIndex runs 0..8 row by row. Tile 0 is the camera, and tile n ≥ 1 shows
                    // preset avatars[n - 1]; for example, row 1, column 2 gives tileIndex 5 and
                    // avatars[4].
                    if (tileIndex == 0) {
                        // The version is put into the URL, so each new photo gives the painter a
                        // different model to load. With a version of 0 or less, the tile shows the
                        // camera icon instead.
                        val customUrl = if (avatarVersion > 0) "avatar://custom?v=$avatarVersion" else null
                        CameraTile(scale, customUrl, selectedAvatarIndex == AVATAR_CUSTOM) {
                            // Local state and the store change only when the picker reports
                            // success. A cancelled or failed pick leaves the selection and the
                            // shown photo as they were.
                            AvatarPicker.pick { ok ->
                                if (ok) {
                                    // The version is re-read first, so the camera tile's URL
                                    // changes to the new photo in the same recomposition that
                                    // marks it selected.
                                    avatarVersion = AvatarStore.customAvatarVersion()
                                    selectedAvatarIndex = AVATAR_CUSTOM
                                    // Saved at once, with no confirm step, so the choice survives
                                    // leaving the screen.
                                    AvatarStore.saveAvatarIndex(AVATAR_CUSTOM)
                                }
                            }
                        }
                    } else {
                        // Shifts past the camera tile, so preset indices run 0..7, the same range
                        // the stored index is validated against above.
                        val index = tileIndex - 1
                        AvatarTile(scale, StarPlanetArt.avatars[index], selectedAvatarIndex == index) {
                            selectedAvatarIndex = index
                            // Each tap persists the preset index straight away. Only local state
                            // and AvatarStore change; no Event is sent.
                            AvatarStore.saveAvatarIndex(index)
                        }
                    }
                }
            }
        }
    }

    // Shown below the grid. MascotLeafPage draws the same line on the other left pages.
    AccountLine(scope, scale, state)
}

/** “当前账号：…” 脱敏手机号行；有学习汇总时附大有币余额。 */
@Composable
private fun AccountLine(scope: BoxScope, scale: ProtoScale, state: ExperienceAppState) {
    // Profile and summary may each be null while loading or after a failure. The line still
    // renders, using placeholders.
    val profile = state.profile.content
    val summary = state.learningSummary.content
    val text = buildString {
        // A missing profile shows a dash placeholder in place of the masked phone number.
        append("当前账号：${profile?.phoneMasked ?: "——"}")
        // The balance is appended only once the learning summary that ProfileScreen asks for on
        // entry has content.
        summary?.let { append(" · 大有币 ${it.pointsBalance}") }
    }
    // Drawn at (700, 1745) design units near the bottom of the left page, as 80-unit text with a
    // 12sp minimum.
    Text(
        text = text,
        modifier = scope.run { Modifier.align(Alignment.TopStart) }.offset(scale.x(700), scale.y(1745)),
        color = Color.White,
        fontSize = scale.text(80, 12),
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Left page for the list tabs: the tab's title on the bookmark, the mascot greeting image placed
 * to the right, and the account line at the bottom.
 */
@Composable
private fun MascotLeafPage(scope: BoxScope, scale: ProtoScale, state: ExperienceAppState, title: String) {
    // Receives the same title that the right page uses as its heading, so both pages name the tab.
    BookmarkLabel(scope, scale, title)
    // 吉祥物问候图，居右放置。
    Image(
        painter = rememberAsyncImagePainter(StarPlanetArt.greet),
        contentDescription = null,
        modifier = scope.run { Modifier.align(Alignment.TopStart) }
            .offset(scale.x(760), scale.y(560))
            .width(scale.x(810)).height(scale.y(928)),
        contentScale = ContentScale.Fit,
    )
    AccountLine(scope, scale, state)
}

/**
 * Draws a left-page bookmark title centered in a fixed 440 × 160 box at (940, 200) design units.
 */
@Composable
private fun BookmarkLabel(
    scope: BoxScope,
    scale: ProtoScale,
    text: String,
) {
    Box(
        modifier =
            with(scope) { Modifier.align(Alignment.TopStart) }
                .offset(x = scale.x(940), y = scale.y(200))
                .width(scale.x(440))
                .height(scale.y(160)),
        contentAlignment = Alignment.Center,
    ) {
        // Held to one line with an ellipsis, so a long title cannot grow out of the bookmark box.
        Text(
            text = text,
            color = Color.White,
            fontSize = scale.text(92, 13),
            fontWeight = FontWeight.Bold,
            fontFamily = StarPlanetTheme.fontFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * First tile of the avatar grid. It shows the camera icon until a custom photo exists, and after
 * that the photo itself.
 */
@Composable
private fun CameraTile(
    scale: ProtoScale,
    customSource: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A 999dp corner radius on a square button makes it a full circle at any tile size.
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.size(scale.square(AVATAR_TILE).coerceAtLeast(44.dp)),
        shape = RoundedCornerShape(999.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = if (selected) StarPlanetTheme.fieldRim else Color(0xFFFDF2C8),
                contentColor = StarPlanetTheme.ink,
            ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // A null source means no custom photo has been saved yet, so the 140-unit icon is drawn
        // instead of filling the tile.
        if (customSource == null) {
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.profileCamera),
                contentDescription = null,
                modifier = Modifier.size(scale.square(140)),
                contentScale = ContentScale.Fit,
            )
        } else {
            // The photo is cropped to fill the tile and clipped to a circle. When the tile is
            // selected, the 16-unit padding lets the fieldRim container show as a ring around the
            // photo.
            Image(
                painter = rememberAsyncImagePainter(customSource),
                contentDescription = null,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(if (selected) scale.square(16) else 0.dp)
                        .clip(RoundedCornerShape(999.dp)),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Preset avatar tile. Unselected tiles have a transparent background; a selected tile gains a
 * fieldRim ring from its 16-unit inset.
 */
@Composable
private fun AvatarTile(
    scale: ProtoScale,
    source: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.size(scale.square(AVATAR_TILE).coerceAtLeast(44.dp)),
        shape = RoundedCornerShape(999.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = if (selected) StarPlanetTheme.fieldRim else Color.Transparent,
                contentColor = StarPlanetTheme.ink,
            ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Fit keeps the whole preset artwork visible inside the circle instead of cropping it.
        Image(
            painter = rememberAsyncImagePainter(source),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(if (selected) scale.square(16) else 0.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

// Personal info page of the profile screen, with its region, grade and birthday pickers.
@Composable
private fun PersonalPage(
    scope: BoxScope,
    scale: ProtoScale,
    state: ExperienceAppState,
    dispatch: (Event) -> Unit
) {
    // Without profile content, the right page shows a status message. The reload button appears
    // only after a failure, and it reopens the Personal route rather than sending a dedicated
    // retry event.
    val content = state.profile.content ?: run {
        RightPageMessage(
            scope,
            scale,
            if (state.profile.loading) "正在读取资料" else "暂时无法读取资料",
            if (state.profile.failure != null) "重新加载" else null,
            { dispatch(Event.OpenRoute(AppRoute.Profile(ProfileTab.Personal))) }
        )
        // Returns early, so no form state is created until a profile exists.
        return
    }
    // When profileUpdate holds a command, its values seed the form instead of the stored profile's
    // values.
    val command = state.profileUpdate.command
    // Each field is keyed on its profile value and on the command, so a new profile or a new
    // command resets that field. Edits made between those changes live only in these states.
    val nicknameValue = remember(content.child.nickname, command) { mutableStateOf(command?.nickname ?: content.child.nickname) }
    // Grade and gender use the elvis operator, so a command whose value is null shows the stored
    // profile's value.
    val gradeValue = remember(content.child.grade, command) { mutableStateOf(command?.grade ?: content.child.grade) }
    val genderValue = remember(content.child.gender, command) { mutableStateOf(command?.gender ?: content.child.gender) }
    // Birthday, province and city take the command's value whenever a command exists, even a null
    // one, which shows as an empty string. Empty strings turn back into null when the form is
    // saved.
    val birthdayValue = remember(content.child.birthday, command) { mutableStateOf(if (command != null) command.birthday.orEmpty() else content.child.birthday.orEmpty()) }
    val provinceValue = remember(content.child.provinceCode, command) { mutableStateOf(if (command != null) command.provinceCode.orEmpty() else content.child.provinceCode.orEmpty()) }
    val cityValue = remember(content.child.cityCode, command) { mutableStateOf(if (command != null) command.cityCode.orEmpty() else content.child.cityCode.orEmpty()) }
    // The picker flags are remembered without keys, so an open picker stays open across profile
    // refreshes.
    val regionPicker = remember { mutableStateOf(false) }
    val birthdayPicker = remember { mutableStateOf(false) }
    val gradePicker = remember { mutableStateOf(false) }
    // Pins the form to the right page at FORM_X and 450 units down, 1191 × 1480 units in size. It
    // is clipped so the scrolling content does not draw outside that box.
    val formModifier = with(scope) { Modifier.align(Alignment.TopStart) }.offset(scale.x(FORM_X), scale.y(450)).width(scale.x(FORM_W)).height(scale.y(1480)).clip(RectangleShape)
    // The whole form is a single lazy item, so it scrolls as one block when it is taller than 1480
    // units.
    LazyColumn(formModifier) {
        item {
            PersonalPageItem(scale, content, state, dispatch, genderValue, nicknameValue, birthdayValue, birthdayPicker, gradeValue, gradePicker, provinceValue, cityValue, regionPicker)
        }
    }
    // The pickers are composed after the list, so they draw over it. Each pick writes its field
    // and clears its own flag; dismissing only clears the flag.
    if (regionPicker.value) {
        RegionDrawer(
            scope,
            scale,
            provinceValue.value,
            cityValue.value,
            { province, city ->
                provinceValue.value = province
                // Province and city are set together from one pick, which keeps the pair
                // consistent.
                cityValue.value = city
                regionPicker.value = false
            },
            { regionPicker.value = false }
        )
    }
    // A null pick, from the picker's clear button, removes the grade.
    if (gradePicker.value) {
        scope.GradePicker(
            scale,
            gradeValue.value,
            {
                gradeValue.value = it
                gradePicker.value = false
            },
            { gradePicker.value = false }
        )
    }
    // The picker receives the current birthday string and returns a new "yyyy-MM-dd" string.
    if (birthdayPicker.value) {
        BirthdayPicker(
            scope,
            scale,
            birthdayValue.value,
            {
                birthdayValue.value = it
                birthdayPicker.value = false
            },
            { birthdayPicker.value = false }
        )
    }
}

// Accepts "yyyy-MM-dd" holding a real calendar date with a year from 1900 to 2999.
fun isWrittenDate(value: String): Boolean {
    // Checks the shape first: exactly ten characters with dashes at positions 4 and 7, so
    // "2020-1-05" fails here.
    if (value.length != 10 || value[4] != '-' || value[7] != '-') return false
    // Every character except the two dashes must be a digit, so the toInt calls below receive only
    // digits.
    if (!value.filterIndexed { index, _ -> index != 4 && index != 7 }.all { it.isDigit() }) return false
    val year = value.substring(0, 4).toInt()
    val month = value.substring(5, 7).toInt()
    val day = value.substring(8, 10).toInt()
    // The month is checked to be in 1..12 before month - 1 is used to index the table below.
    if (year !in 1900..2999 || month !in 1..12) return false

    // Gregorian leap rule: 2024 and 2000 are leap years, while 1900 and 2100 are not, so
    // "1900-02-29" is rejected.
    val leapYear = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
    val monthDays = intArrayOf(31, if (leapYear) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    // For example, "2023-04-31" looks up monthDays[3] = 30 and fails, while "2024-02-29" passes.
    return day in 1..monthDays[month - 1]
}

/**
 * Maps stored grade codes to display labels. Null and any unknown code get the picker's prompt
 * text, so the form never shows a raw code.
 */
internal fun gradeLabel(value: String?): String = when (value) {
    "primary_1" -> "一年级"
    "primary_2" -> "二年级"
    "primary_3" -> "三年级"
    "primary_4" -> "四年级"
    "primary_5" -> "五年级"
    "primary_6" -> "六年级"
    "preschool_small" -> "小班"
    "preschool_middle" -> "中班"
    "preschool_large" -> "大班"
    else -> "现在上几年级啦"
}

/**
 * One form row: a plate spanning the form's width, the label at the start, and a fixed 841-unit
 * box at the end that holds the caller's content.
 */
@Composable
internal fun FormRow(
    scale: ProtoScale,
    label: String,
    content: @Composable BoxScope.() -> Unit
) {
    // The row is the touch height, at least 44dp, while the plate inside it may be shorter.
    Box(modifier = Modifier.fillMaxWidth().height(profileFieldTouchHeight(scale))) {
        // Centered, so any extra touch height is split evenly above and below the plate.
        ProfileFieldPlate(scale, Modifier.align(Alignment.Center))
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = scale.x(70)),
            color = PROFILE_FIELD_LABEL,
            fontSize = scale.text(62, 10),
            fontWeight = FontWeight.Bold,
            fontFamily = StarPlanetTheme.fontFamily
        )
        // The fixed width keeps values lined up across rows whatever the label length.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = scale.x(50))
                .width(scale.x(841))
                .fillMaxHeight(),
            content = content
        )
    }
}

/**
 * Thin wrapper that gives every form text input a bold weight.
 */
@Composable
internal fun FormInput(
    scale: ProtoScale,
    value: String,
    hint: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    StarPlanetField(scale, value, onChange, hint, modifier, fontWeight = FontWeight.Bold)
}

// A tappable form field built on the star-press button. It shows the label, or the
// placeholder in the muted color when no label is set.
@Composable
private fun FormTapField(
    scale: ProtoScale,
    label: String?,
    placeholder: String,
    onClick: () -> Unit,
) {
    // Fills its parent, the FormRow content box, so the whole value area responds to taps.
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.fillMaxSize(),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Placeholder and value share the same font; only the color tells them apart.
            Text(
                text = label ?: placeholder,
                color = if (label == null) StarPlanetTheme.muted else StarPlanetTheme.ink,
                fontSize = scale.text(62, 10),
                fontWeight = FontWeight.Bold,
                fontFamily = StarPlanetTheme.fontFamily,
            )
        }
    }
}

/** A tappable field showing a label and a value, or the placeholder when there is no value. */
@Composable
private fun CompactFormChoice(
    scale: ProtoScale,
    label: String,
    value: String?,
    placeholder: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The button uses the touch height, so the 44dp floor holds even when the plate is shorter.
    val touchHeight = profileFieldTouchHeight(scale)
    StarPressButton(
        onClick = onClick,
        modifier = modifier.height(touchHeight),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            // The plate is drawn first. The label and the value are then stacked over it inside 40
            // units of side padding.
            ProfileFieldPlate(scale)
            Box(Modifier.padding(horizontal = scale.x(40)), Alignment.TopStart) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        label,
                        color = PROFILE_FIELD_LABEL,
                        fontSize = scale.text(46, 9),
                        fontWeight = FontWeight.Bold,
                        fontFamily = StarPlanetTheme.fontFamily,
                    )
                    // A null value means nothing has been chosen. Callers turn a blank birthday
                    // into null for this case.
                    val shownValue = value ?: placeholder
                    Text(
                        shownValue,
                        color = if (value == null) StarPlanetTheme.muted else StarPlanetTheme.ink,
                        fontSize = scale.text(60, 10),
                        fontWeight = FontWeight.Bold,
                        fontFamily = StarPlanetTheme.fontFamily,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}


/**
 * Rounded field background. An outer box in the rim color is padded by 1dp and holds an inner box
 * in the fill color, so the rim shows as a 1dp border.
 */
@Composable
private fun ProfileFieldPlate(
    scale: ProtoScale,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    // The radius is at least 10dp, so plates stay visibly rounded at small scales.
    val radius = scale.square(60).coerceAtLeast(10.dp)
    val border = 1.dp
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(profileFieldVisualHeight(scale))
            .background(if (selected) StarPlanetTheme.fieldRim else PROFILE_FIELD_RIM, RoundedCornerShape(radius))
            .padding(border),
        contentAlignment = Alignment.TopStart,
    ) {
        // The inner radius is the outer radius minus the border, so the inner curve runs parallel
        // to the outer one; for example, 30dp outside gives 29dp inside.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(if (selected) PROFILE_FIELD_SELECTED else PROFILE_FIELD_FILL, RoundedCornerShape(radius - border)),
        )
    }
}

// Covers the start and end overhangs as well as the whole box, so a tap anywhere outside closes the picker.
@Composable
private fun PickerScrim(scope: BoxScope, scale: ProtoScale, onClose: () -> Unit) {
    // The start slab sits just left of the box, as wide as the start overhang. The 1dp floor keeps
    // its width valid when the overhang is zero.
    ScrimSlab(
        onClose,
        with(scope) { Modifier.align(Alignment.TopStart) }
            .offset(x = -scale.startOverhang)
            .width(scale.startOverhang.coerceAtLeast(1.dp))
            .fillMaxHeight(),
    )
    // The end slab mirrors it on the right, using the end overhang.
    ScrimSlab(
        onClose,
        with(scope) { Modifier.align(Alignment.TopEnd) }
            .offset(x = scale.endOverhang)
            .width(scale.endOverhang.coerceAtLeast(1.dp))
            .fillMaxHeight(),
    )
    // The center slab covers the box itself. All three slabs call the same onClose.
    ScrimSlab(onClose, Modifier.fillMaxSize())
}

/**
 * One tappable dim rectangle of a scrim. Its content is empty, so the button serves only as a tap
 * target.
 */
@Composable
private fun ScrimSlab(onClose: () -> Unit, modifier: Modifier) {
    // zIndex 20 lifts each slab above its siblings so taps reach onClose; pressScale is off so
    // the dim layer never animates.
    StarPressButton(
        onClick = onClose,
        modifier = modifier.zIndex(20f),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0x66000000), contentColor = Color.Transparent),
        contentPadding = PaddingValues(0.dp),
        pressScale = false,
    ) { }
}

/**
 * The leading null stands for "no grade". GradePicker drops it from the grid and offers it as a
 * separate clear button.
 */
private val PROFILE_GRADES: List<String?> =
    listOf(null, "preschool_small", "preschool_middle", "preschool_large", "primary_1", "primary_2", "primary_3", "primary_4", "primary_5", "primary_6")

/**
 * 「现在上几年级啦」年级网格，点外面关闭。
 */
@Composable
private fun BoxScope.GradePicker(
    scale: ProtoScale,
    current: String?,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The scrim is drawn before the card, so a tap outside the card dismisses without picking.
    PickerScrim(this, scale, onDismiss)
    PickerCard(scale, "现在上几年级啦", GRADE_CARD_W, GRADE_CARD_H, onDismiss = onDismiss) {
        // The nine non-null grades, chunked by 3, give three rows: the three preschool classes,
        // primary 1–3, and primary 4–6.
        val rows = PROFILE_GRADES.filterNotNull().chunked(GRADE_COLUMNS)
        rows.forEach { chunk ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(scale.x(40)),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pill has weight 1, so the three in a row share the width equally. The pill
                // matching the current grade is drawn as selected.
                chunk.forEach { g ->
                    OptionPill(scale, gradeLabel(g), current == g, Modifier.weight(1f)) { onPick(g) }
                }
            }
            // A spacer follows every row, the last one included.
            Spacer(Modifier.height(scale.y(30)))
        }
        // Takes up the remaining card height, which pushes the clear button to the bottom.
        Spacer(Modifier.weight(1f))
        // Picks null, which clears the grade. It is filled with panelFill when no grade is set,
        // marking it as the current choice.
        StarPressButton(
            onClick = { onPick(null) },
            modifier =
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(scale.x(520))
                    .height(scale.y(120).coerceAtLeast(44.dp)),
            shape = scale.pill(),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = if (current == null) StarPlanetTheme.panelFill else Color.Transparent,
                    contentColor = StarPlanetTheme.muted,
                ),
            contentPadding = PaddingValues(0.dp),
            content = { GradePickerEmptyValue(current, scale) },
        )
    }
}

/**
 * Modal date picker with year, month and day wheels. It parses the incoming string once, keeps the
 * choice in local state, and returns it formatted only on confirm.
 */
@Composable
private fun BirthdayPicker(
    scope: BoxScope,
    scale: ProtoScale,
    value: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Needs exactly three integer parts, so "" or "2019-06" give null and the defaults below
    // (2019-06-01).
    val parsed = value.split("-").mapNotNull { it.toIntOrNull() }.takeIf { it.size == 3 }
    // These states are remembered without keys, so parsing happens only on the first composition.
    // A year outside BIRTH_YEARS is clamped, so "1990-05-10" opens on 2008.
    val year = remember { mutableStateOf(parsed?.get(0)?.coerceIn(BIRTH_YEARS) ?: 2019) }
    val month = remember { mutableStateOf(parsed?.get(1)?.coerceIn(1, 12) ?: 6) }
    // The day is not clamped here. The maxDay check below handles days past the end of the month.
    val day = remember { mutableStateOf(parsed?.get(2) ?: 1) }
    // Recomputed on every recomposition from the year and month currently selected.
    val maxDay = daysInMonth(year.value, month.value)
    // Pulls the day back when the month shrinks. For example, day 31 with the month changed to
    // February 2021 becomes 28, and "2015-02-30" opens on the 28th.
    if (day.value > maxDay) {
        day.value = maxDay
    }
    // The scrim comes first, so a tap outside the card dismisses without saving.
    PickerScrim(scope, scale, onDismiss)
    scope.PickerCard(
        scale = scale,
        title = "哪天吃生日蛋糕呢",
        cardWidth = BIRTHDAY_CARD_W,
        cardHeight = BIRTHDAY_CARD_H,
        onDismiss = onDismiss,
    ) {
        // Height of the confirm button, at least 44dp. The same value is subtracted from the wheel
        // area below.
        val wheelHeight = scale.y(170).coerceAtLeast(44.dp)
        // Wheel area = card height minus two top paddings, the title, two gaps and the button, so
        // the wheels fill whatever height the card has left.
        val wheelTotal = scale.y(BIRTHDAY_CARD_H) -
            pickerTopPadding(scale) - pickerTopPadding(scale) -
            pickerTitleHeight(scale) -
            pickerGap(scale) - pickerGap(scale) - wheelHeight
        WheelFrame(
            scale = scale,
            modifier = Modifier.fillMaxWidth().height(wheelTotal),
        ) {
            // The wheel content object is rebuilt on every recomposition with the current maxDay
            // and the three shared states.
            BirthdayWheelContent(scale, maxDay, year, month, day)(this)
        }
        Spacer(Modifier.height(pickerGap(scale)))
        // Remembered per onPick. It reads the states only when tapped, so it sends the wheel
        // values current at the moment of the tap.
        val confirm = remember(onPick) {
            {
                val mm = month.value.toString().padStart(2, '0')
                val dd = day.value.toString().padStart(2, '0')
                // Month and day are zero-padded, so 2019, 6 and 1 give "2019-06-01", the format
                // isWrittenDate accepts.
                onPick("${year.value}-$mm-$dd")
            }
        }
        StarPressButton(
            onClick = confirm,
            modifier = Modifier.align(Alignment.CenterHorizontally)
                .width(scale.x(560)).height(wheelHeight),
            shape = scale.pill(),
            colors = ButtonDefaults.buttonColors(
                containerColor = StarPlanetTheme.fieldRim,
                contentColor = Color.White,
            ),
            contentPadding = PaddingValues(0.dp),
        ) {
            // The confirm button's label comes from BirthdayPickerDayLabel.
            BirthdayPickerDayLabel(scale)(this)
        }
    }
}

// Two empty rows, each one choice row high, keyed by the given prefix.
private fun LazyListScope.wheelMargin(scale: ProtoScale, keyPrefix: String) {
    // String keys such as "year-lead-0" cannot clash with the integer keys of the value rows.
    items(count = WHEEL_LEAD, key = { "$keyPrefix-$it" }) {
        // Each spacer is as tall as a ChoiceRow, so spacing stays even through the margins.
        Spacer(Modifier.height(choiceRowHeight(scale)))
    }
}

/**
 * Searches every province and city by substring. A match on a province name returns all of that
 * province's cities, and the result is cut to the first 60 pairs in dataset order.
 */
fun matchRegions(query: String): List<Pair<RegionProvince, RegionCity>> {
    // Blank or whitespace-only queries return nothing, which makes RegionDrawer show its browse
    // view.
    if (query.isBlank()) {
        return emptyList()
    }
    return buildList {
        for (province in RegionNames.provinces) {
            for (city in province.cities) {
                // Matches by substring containment on the names only, not on the codes.
                if (province.name.contains(query) || city.name.contains(query)) {
                    add(province to city)
                }
            }
        }
    }.take(60)
}

/**
 * Days in a month for the birthday wheels, using the same leap rule as isWrittenDate: February
 * 2000 has 29 days, February 1900 has 28.
 */
private fun daysInMonth(year: Int, month: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    else -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
}

/**
 * Region picker drawer that slides in from the right. The user browses provinces and their cities
 * or searches by name; only choosing a city reports a pick.
 */
@Composable
private fun RegionDrawer(
    scope: BoxScope,
    scale: ProtoScale,
    currentProvince: String,
    currentCity: String,
    onPick: (province: String, city: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the saved province code. An empty or unknown code opens the drawer on the first
    // province in the dataset.
    val provinceState = remember(currentProvince) {
        mutableStateOf(RegionNames.province(currentProvince) ?: RegionNames.provinces.first())
    }
    // The search text lives only in this drawer and starts empty each time the drawer opens.
    var query by remember { mutableStateOf("") }
    // Recomputed only when the query changes.
    val matches = remember(query) { matchRegions(query) }
    PickerScrim(scope, scale, onDismiss)
    // The system back action closes the drawer the same way a scrim tap does.
    DismissOnBack(onDismiss)
    // Starts false and is flipped by the effect after the first composition, so the slide below
    // has a starting value to animate from.
    var entered by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        entered = true
    }
    // The width includes the end overhang, so the panel reaches the physical edge of the screen.
    val drawerWidth = scale.x(1720) + scale.endOverhang
    // Starts pushed off the right edge and springs into place once entered.
    val slide by animateDpAsState(
        if (entered) 0.dp else drawerWidth,
        animationSpec = spring(dampingRatio = 1f, stiffness = 400f),
        label = "regionSlideIn",
    )
    // zIndex 21 keeps the panel above the scrim slabs at 20. The offset shifts it by the overhang
    // plus the current slide distance, which springs from drawerWidth to 0 with no overshoot
    // because the damping ratio is 1.
    Box(
        modifier = with(scope) { Modifier.zIndex(21f).align(Alignment.TopEnd) }
            .offset(x = scale.endOverhang + slide)
            .width(drawerWidth)
            .fillMaxHeight()
            .background(StarPlanetTheme.page, scale.blob(120, 0, 0, 120))
            .padding(
                start = scale.x(70),
                top = scale.y(40),
                end = scale.x(50) + scale.endInset,
                bottom = scale.y(50),
            ),
    ) {
        // Header, search box and one of three bodies, stacked from top to bottom.
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "你在哪座城市",
                    Modifier.weight(1f),
                    color = StarPlanetTheme.ink,
                    fontSize = scale.text(72, 14),
                    fontWeight = FontWeight.Bold,
                )
                // The cross calls onDismiss, just as the scrim does.
                CloseCross(scale, onDismiss)
            }
            Spacer(Modifier.height(scale.y(16)))
            Box(
                Modifier.fillMaxWidth().height(scale.y(180).coerceAtLeast(48.dp)),
            ) {
                // borderPx 6 sets the thickness of the search pill's outline.
                OutlinedPill(scale, borderPx = 6) {
                    Row(Modifier.fillMaxSize().padding(horizontal = scale.x(50)), verticalAlignment = Alignment.CenterVertically) {
                        StarPlanetField(
                            scale = scale,
                            value = query,
                            // The search text is capped at 20 characters.
                            onValueChange = { query = it.take(20) },
                            placeholder = "搜索省份或城市",
                            modifier = Modifier.fillMaxSize(),
                            protoTextPx = 66,
                            minimumSp = 12,
                        )
                    }
                }
            }
            Spacer(Modifier.height(scale.y(24)))
            // A blank query shows the two-column browser. Otherwise the drawer shows the search
            // results, or a notice when nothing matches.
            if (query.isBlank()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    ColumnHeading(scale, "省份", Modifier.weight(1f))
                    Spacer(Modifier.width(scale.x(40)))
                    ColumnHeading(scale, "城市", Modifier.weight(1f))
                }
                Spacer(Modifier.height(scale.y(12)))
                // The row takes the remaining height and is clipped, so the two lazy lists scroll
                // inside it.
                Row(Modifier.weight(1f).fillMaxWidth().clip(RectangleShape), verticalAlignment = Alignment.Top) {
                    LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
                        // Provinces are keyed by code, so rows keep their identity when the list
                        // recomposes.
                        items(RegionNames.provinces.size, key = { RegionNames.provinces[it].code }) { index ->
                            RegionProvinceRow(scale, provinceState)(this, index)
                        }
                    }
                    // A 40-unit gap with a thin centered rule, at least 1dp wide, separates the
                    // two columns.
                    Box(Modifier.width(scale.x(40)).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        Box(Modifier.width(scale.x(4).coerceAtLeast(1.dp)).fillMaxHeight().background(StarPlanetTheme.muteFill))
                    }
                    LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
                        // Lists the cities of the province being browsed, which can differ from
                        // the saved province until a city is tapped.
                        items(provinceState.value.cities.size, key = { provinceState.value.cities[it].code }) { index ->
                            RegionCityRow(scale, currentProvince, currentCity, onPick, provinceState)(this, index)
                        }
                    }
                }
            } else if (matches.isEmpty()) {
                // Shown when a non-blank query matches no names.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        "没有找到这个地方",
                        color = StarPlanetTheme.muted,
                        fontSize = scale.text(60, 11),
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxWidth().clip(RectangleShape)) {
                    // Results are keyed by city code.
                    items(matches.size, key = { matches[it].second.code }) { index ->
                        RegionMatchRow(matches, scale, onPick)(this, index)
                    }
                }
            }
        }
    }
}

/**
 * Small muted caption above a region column, indented 44 units.
 */
@Composable
private fun ColumnHeading(
    scale: ProtoScale,
    heading: String,
    modifier: Modifier,
) {
    Text(
        text = heading,
        modifier = modifier.padding(start = scale.x(44)),
        color = StarPlanetTheme.muted,
        fontSize = scale.text(50, 10),
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Half-width gender option. Its selected state switches both the plate colors and the text color.
 */
@Composable
fun GenderPill(
    scale: ProtoScale,
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    StarPressButton(
        onClick = onClick,
        modifier = modifier.height(profileFieldTouchHeight(scale)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = StarPlanetTheme.ink,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The plate receives the selected flag, which switches its rim to fieldRim and its
            // fill to the selected tone.
            ProfileFieldPlate(scale = scale, selected = selected)
            Text(
                text = label,
                color = if (selected) PROFILE_FIELD_LABEL else StarPlanetTheme.inkSoft,
                fontSize = scale.text(66, 11),
                fontWeight = FontWeight.Bold,
                fontFamily = StarPlanetTheme.fontFamily,
            )
        }
    }
}

/**
 * Right page for redemption history: a status message until data arrives, then a paged list.
 */
@Composable
private fun RedemptionsPage(
    scope: BoxScope,
    scale: ProtoScale,
    state: ExperienceAppState,
    onEvent: (Event) -> Unit,
) {
    val content = state.redemptions.content
    // With no content, the retry button appears only after a failure, and it sends
    // RetryRedemptions.
    if (content == null) {
        RightPageMessage(
            scope = scope,
            scale = scale,
            message = if (state.redemptions.loading) {
                "正在读取兑换记录"
            } else {
                "暂时无法读取兑换记录"
            },
            action = if (state.redemptions.failure == null) null else "重新加载",
            onAction = { onEvent(Event.RetryRedemptions) },
        )
        // Returns so that the list is not built without content.
        return
    }

    RightPageColumn(scope, scale, title = "兑换记录") {
        // Shows the empty notice. The items call below then adds no rows.
        if (content.items.isEmpty()) {
            item { RedemptionsEmptyItem(scale)(this) }
        }
        // Keyed by redemption id, so existing rows keep their identity when later pages are
        // appended.
        items(
            count = content.items.size,
            key = { index -> content.items[index].id },
        ) { index ->
            RedemptionItemContent(content.items, scale)(this, index)
        }
        when {
            // A failure replaces the load-more button with the retry button, even when
            // content.hasMore is true.
            state.redemptions.failure != null -> item {
                RetryRedemptionsAction(scale, state, onEvent)(this)
            }
            // Load-more appears only while content.hasMore is true and no failure is recorded.
            content.hasMore -> item {
                LoadMoreRedemptionsAction(scale, state, onEvent)(this)
            }
        }
    }
}

/**
 * Right page for favorites. It has the same status-then-list shape as the redemption page, with
 * RefreshFavorites as its retry event.
 */
@Composable
private fun FavoritesPage(scope: BoxScope, scale: ProtoScale, state: ExperienceAppState, onEvent: (Event) -> Unit) {
    val favorites = state.favorites.content
    if (favorites == null) {
        // The reload button is shown only after a failure.
        RightPageMessage(scope, scale, if (state.favorites.loading) "正在读取收藏" else "暂时无法读取收藏", if (state.favorites.failure != null) "重新加载" else null) { onEvent(Event.RefreshFavorites) }
        return
    }
    RightPageColumn(scope, scale, "我的收藏") {
        if (favorites.isEmpty()) item { FavoritesEmptyText(scale)(this) }
        // Keyed by episodeId, the same id used to toggle the favorite.
        items(favorites.size, key = { index -> favorites[index].episodeId }) { index ->
            FavoriteListItem(favorites, scale, onEvent)(this, index)
        }
    }
}

/**
 * Builds the muted second line of a favorite: the type, the optional series title and the m:ss
 * duration, joined by " · ".
 */
fun favoriteLine(item: FavoriteItem): String {
    // Any media type other than Video is labeled as audio.
    val type = if (item.mediaType == ExperienceMediaType.Video) "视频" else "音频"
    // Minutes are not wrapped into hours: 125 s gives "2:05" and 3725 s gives "62:05".
    val duration = "${item.durationSeconds / 60}:${(item.durationSeconds % 60).toString().padStart(2, '0')}"
    // listOfNotNull drops a null seriesTitle, leaving just "type · duration".
    return listOfNotNull(type, item.seriesTitle, duration).joinToString(" · ")
}

/**
 * Static right page for company information: the company name, a registration line, and a button
 * to AppRoute.Support.
 */
@Composable
private fun CompanyPage(scope: BoxScope, scale: ProtoScale, onEvent: (Event) -> Unit) {
    RightPageColumn(scope, scale, "企业介绍") {
        item { CompanyPageNameLabel(scale)(this) }
        item { CompanyPageIcpLabel(scale)(this) }
        item { CompanyPageHelpAction(scale, onEvent)(this) }
    }
}

/**
 * Settings drawer content: five grouped sections inside the shared DrawerShell, 46 units apart.
 */
@Composable
fun SettingsDrawer(scope: BoxScope, scale: ProtoScale, onEvent: (Event) -> Unit) {
    // Closing sends Back, not a route change, so the drawer closes however the route arrived at
    // Settings.
    DrawerShell(scope, scale, "设置", { onEvent(Event.Back) })
    {
        // Account section, whose single row opens the personal form.
        DrawerGroup(scale) { SettingsDrawerAccount(scale, onEvent).Content() } //第一组
        Spacer(Modifier.height(scale.y(46)))
        DrawerGroup(scale) { SettingsDrawerProfileTabs(scale, onEvent).Content() } //第二组
        Spacer(Modifier.height(scale.y(46)))
        DrawerGroup(scale) { SettingsDrawerSupport(scale, onEvent).Content() } //第三组
        Spacer(Modifier.height(scale.y(46)))
        // The usage-limit section keeps its own state and writes to its store without sending
        // events.
        DrawerGroup(scale) { SettingsDrawerUsageLimit(scale)() } //第四组
        Spacer(Modifier.height(scale.y(46)))
        // Logout forms its own group, last in the drawer.
        DrawerGroup(scale) { SettingsDrawerLogout(scale, onEvent)() } //第五组
    }
}

/**
 * Service drawer: static contact rows, the feedback form, and the most recent feedback history.
 */
@Composable
private fun ServiceDrawer(
    scope: BoxScope,
    scale: ProtoScale,
    state: ExperienceAppState,
    onEvent: (Event) -> Unit,
) {
    // The draft category and body reset only when a new submission id arrives.
    val feedbackId = state.feedback.content?.id
    // With no draft the category falls back to "content", the first of FEEDBACK_CATEGORIES, so
    // that chip starts selected.
    val category = remember(feedbackId) { mutableStateOf(state.feedbackDraft?.category ?: "content") }
    // Both draft fields are keyed on the submission id, so a submit that produces a new id
    // restarts the draft from state.feedbackDraft.
    val body = remember(feedbackId) { mutableStateOf(state.feedbackDraft?.body ?: "") }
    DrawerShell(scope, scale, "客服", { onEvent(Event.Back) }) {
        DrawerGroup(scale) {
            // Static information rows with no tap handlers.
            DrawerInfoRow(scale, "免费咨询电话", "400-000-0000")
            DrawerDivider(scale)
            DrawerInfoRow(scale, "商务合作邮箱", "contact@service.example")
            DrawerDivider(scale)
            DrawerInfoRow(scale, "资质信息查询", "证件编号 / 学生姓名")
        }
        Spacer(Modifier.height(scale.y(46)))
        DrawerGroup(scale) {
            // The form edits the category and body states held here, so the input survives
            // recompositions of the form.
            ServiceDrawerFeedbackForm(scale, state, category, body, onEvent)()
        }
        Spacer(Modifier.height(scale.y(46)))
        DrawerGroup(scale) {
            // The history section reads only state.feedbackHistory.
            ServiceDrawerFeedbackHistory(scale, state)()
        }
    }
}

/**
 * Lists up to three recent feedback items, with a count note when there are more, or a single note
 * for loading, failure or no items.
 */
@Composable
private fun FeedbackHistoryList(scale: ProtoScale, state: ExperienceAppState) {
    val history = state.feedbackHistory
    val items = history.content
    Column(Modifier.fillMaxWidth().padding(scale.x(40))) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("我的反馈", color = StarPlanetTheme.ink, fontSize = scale.text(62, 10), fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The count note appears only with more than three items. Its text spells out 3
            // literally, so it has to change along with FEEDBACK_HISTORY_SHOWN.
            if (items != null && items.size > FEEDBACK_HISTORY_SHOWN) {
                Text("最近 3 条 · 共 ${items.size} 条", color = StarPlanetTheme.muted, fontSize = scale.text(42, 8))
            }
        }
        Spacer(Modifier.height(scale.y(24)))
        when {
            // The loading note appears only while nothing has loaded yet. Existing items keep
            // showing during a reload, because a non-null list falls through to the else branch.
            items == null && history.loading -> FeedbackHistoryNote(scale, "正在读取…")
            // No content and not loading means the load failed or has not started.
            items == null -> FeedbackHistoryNote(scale, "暂时无法读取反馈记录")
            // After the two checks above, items is smart-cast to non-null here.
            items.isEmpty() -> FeedbackHistoryNote(scale, "还没有提交过反馈")
            else -> items.take(FEEDBACK_HISTORY_SHOWN).forEachIndexed { index, item ->
                if (index > 0) Spacer(Modifier.height(scale.y(18)))
                // Spacers go only between rows, not before the first.
                FeedbackHistoryRow(scale, item)
            }
        }
    }
}

/**
 * Muted single-line status note in the history section.
 */
@Composable
private fun FeedbackHistoryNote(
    scale: ProtoScale,
    text: String,
) {
    Text(
        text,
        color = StarPlanetTheme.muted,
        fontSize = scale.text(46, 9),
    )
}

/**
 * One history row: a colored status pill, a small "category · date" text, and a one-line body that
 * takes the rest of the width.
 */
@Composable
private fun FeedbackHistoryRow(
    scale: ProtoScale,
    item: FeedbackItem,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pill color comes from feedbackStatusColor, so statuses without their own color share
        // fieldRim.
        Box(
            modifier =
                Modifier
                    .background(
                        feedbackStatusColor(item.status),
                        scale.pill(),
                    )
                    .padding(horizontal = scale.x(24), vertical = scale.y(10)),
        ) {
            // An unknown status shows its raw string.
            Text(
                FEEDBACK_STATUS_LABELS[item.status] ?: item.status,
                color = Color.White,
                fontSize = scale.text(40, 8),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        // The category label falls back to its raw value, and take(10) keeps the first ten
        // characters of createdAt, e.g. the yyyy-MM-dd part of an ISO timestamp.
        Spacer(Modifier.width(scale.x(20)))
        // 小字：分类 · 日期。
        Text(
            "${FEEDBACK_CATEGORY_LABELS[item.category] ?: item.category} · ${item.createdAt.take(10)}",
            color = StarPlanetTheme.muted,
            fontSize = scale.text(42, 8),
            maxLines = 1,
        )
        // The body has weight 1, so only it gives up width on a crowded row, while the pill and
        // the category text keep their natural size.
        Spacer(Modifier.width(scale.x(20)))
        Text(
            item.body,
            modifier = Modifier.weight(1f),
            color = StarPlanetTheme.ink,
            fontSize = scale.text(46, 9),
            maxLines = 1,
        )
    }
}

// 反馈状态胶囊底色：closed / resolved / processing 各用固定色，其余状态用 fieldRim。
private fun feedbackStatusColor(status: String): Color =
    when (status) {
        "closed" -> Color(0xFF9AA3A7)
        "resolved" -> Color(0xFF438D5A)
        "processing" -> Color(0xFF3B7DD8)
        else -> StarPlanetTheme.fieldRim
    }

/**
 * Feedback category chip, 300 units wide with a 44dp minimum height. Selected chips use fieldRim
 * with white text.
 */
@Composable
internal fun CategoryChip(
    scale: ProtoScale,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    StarPressButton(
        onClick = onClick,
        modifier =
            Modifier
                .width(scale.x(300))
                .height(scale.y(110).coerceAtLeast(44.dp)),
        shape = scale.pill(),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = if (selected) StarPlanetTheme.fieldRim else StarPlanetTheme.muteFill,
                contentColor = Color.White,
            ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(label, color = if (selected) Color.White else StarPlanetTheme.inkSoft, fontSize = scale.text(50, 9), fontWeight = FontWeight.Bold)
    }
}

// Wraps the given content in a full-size, animated box that fades in and out
// according to the visibility flag, stacked above the other screen content.
@Composable
private fun BoxScope.ProfileDrawerOverlay(
    visible: Boolean,
    label: String,
    content: @Composable BoxScope.() -> Unit,
) {
    // zIndex 30 lifts the overlay above the page content. The fade-in takes 180 ms and the
    // fade-out 140 ms; during the fade-out the content is still composed, so the overlay classes
    // further down filter events by tab.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.fillMaxSize().zIndex(30f),
        enter = fadeIn(animationSpec = tween(durationMillis = 180)),
        exit = fadeOut(animationSpec = tween(durationMillis = 140)),
        label = label,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The content is a BoxScope lambda, run inside a full-size Box so drawers can align
            // against the whole screen area.
            content()
        }
    }
}

// ══════════════════════════════════════════════════════════════════════════════
// Shared chrome for the right-side drawers.
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun DrawerShell(
    scope: BoxScope,
    scale: ProtoScale,
    title: String,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scrim comes before the panel, so a tap outside the panel closes the drawer.
    PickerScrim(scope, scale, onClose)
    // Panel anchored to the top end, pushed past the screen edge by the overhang.
    Box(
        modifier =
            with(scope) { Modifier.zIndex(21f).align(Alignment.TopEnd) }
                .offset(x = scale.endOverhang)
                .width(scale.x(1812))
                .fillMaxHeight(),
    ) {
        // The panel art is stretched over the whole panel, and the title row and content list are
        // positioned over it by offsets.
        Image(
            painter = rememberAsyncImagePainter(StarPlanetArt.settingsPanel),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        // The title row is narrowed by endInset, so the close button stays clear of the screen's
        // end inset.
        Row(
            modifier =
                Modifier.align(Alignment.TopStart)
                    .offset(scale.x(160), scale.y(80))
                    .width(scale.x(1520) - scale.endInset)
                    .height(scale.y(230).coerceAtLeast(44.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = StarPlanetTheme.ink,
                fontSize = scale.text(88, 15),
                fontWeight = FontWeight.Bold,
            )
            // The close button is a fixed 44dp at any scale.
            StarPressButton(
                onClick = onClose,
                modifier = Modifier.size(44.dp),
                shape = scale.pill(),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = StarPlanetTheme.surface,
                        contentColor = StarPlanetTheme.ink,
                    ),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("×", color = StarPlanetTheme.ink, fontSize = 24.sp)
            }
        }
        // The content list is 1680 units tall and clipped, with 60 units of bottom padding so the
        // last group can scroll clear of the panel edge.
        LazyColumn(
            modifier =
                Modifier.align(Alignment.TopStart)
                    .offset(scale.x(160), scale.y(360))
                    .width(scale.x(1520) - scale.endInset)
                    .height(scale.y(1680))
                    .clip(RectangleShape),
            contentPadding = PaddingValues(bottom = scale.y(60)),
        ) {
            // All drawer content sits in one lazy item, so a ColumnScope builder scrolls as a
            // whole.
            item { DrawerShellContent(content)(this) }
        }
    }
}

/** A card section of drawer rows on a rounded surface. */
@Composable
private fun DrawerGroup(scale: ProtoScale, content: @Composable () -> Unit) {
    // Rounded surface with 60-unit corners. Rows and dividers inside stack in the order they are
    // called.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .background(StarPlanetTheme.surface, scale.blob(60, 60, 60, 60)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * Full-width tappable drawer row, at least 44dp tall, with the label at the start and an optional
 * muted "›" at the end. The tint colors the label only.
 */
@Composable
private fun DrawerRow(scale: ProtoScale, label: String, tint: Color = StarPlanetTheme.ink, chevron: Boolean = true, onClick: () -> Unit) {
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(scale.y(170).coerceAtLeast(44.dp)),
        shape = RoundedCornerShape(0.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = tint),
        contentPadding = PaddingValues(horizontal = scale.x(56), vertical = 0.dp),
    ) {
        Box(Modifier.fillMaxSize()) {
            Text(label, color = tint, fontSize = scale.text(66, 10), fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterStart))
            if (chevron) Text("›", color = StarPlanetTheme.muted, fontSize = scale.text(72, 11), fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterEnd))
        }
    }
}

/** A label with its value pinned to the row's end; it has no tap handler and only displays text. */
@Composable
private fun DrawerInfoRow(scale: ProtoScale, label: String, value: String) {
    // The 56-unit horizontal padding lines the text up with DrawerRow's content padding and
    // DrawerDivider's inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = scale.x(56), vertical = scale.y(44)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = StarPlanetTheme.ink, fontSize = scale.text(62, 10), fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.weight(1f))
        Text(text = value, color = StarPlanetTheme.muted, fontSize = scale.text(62, 10), fontWeight = FontWeight.Bold)
    }
}

/**
 * Thin separator inset 56 units to match the row padding, at least 1dp tall.
 */
@Composable
internal fun DrawerDivider(scale: ProtoScale) {
    Box(Modifier.fillMaxWidth().padding(horizontal = scale.x(56)).height(scale.y(4).coerceAtLeast(1.dp)).background(Color(0xFFEDEDED)))
}

/**
 * Tab on the book that opens the Settings drawer by sending OpenRoute.
 */
@Composable
private fun BoxScope.SettingsTab(scale: ProtoScale, onEvent: (Event) -> Unit) {
    StarPressButton(
        onClick = { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Settings))) },
        modifier =
            Modifier.align(Alignment.TopStart)
                .offset(x = scale.x(2790), y = scale.y(228))
                .width(scale.x(470))
                // Keep the tap target at least 52dp tall on small scales.
                .height(scale.y(180).coerceAtLeast(52.dp)),
        shape = RectangleShape,
        colors =
            ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = Color.White,
            ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // The tab art is 367 × 180 units, centered in the wider 470-unit button. The text box is
        // offset inside the art, so the label sits on the tab shape rather than centered on the
        // whole image.
        Box(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .align(Alignment.Center)
                    .width(scale.x(367))
                    .height(scale.y(180)),
            ) {
                Image(
                    painter = rememberAsyncImagePainter(StarPlanetArt.profileTabSettings),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                Box(
                    modifier =
                        Modifier.align(Alignment.TopStart)
                            .offset(x = scale.x(20), y = scale.y(60))
                            .width(scale.x(327))
                            .height(scale.y(104)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "\u8bbe \u7f6e",
                        color = Color.White,
                        fontSize = scale.text(68, minimumSp = 11),
                        fontWeight = FontWeight.Bold,
                        fontFamily = StarPlanetTheme.fontFamily,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Mascot button at (3260, 1640) design units, near the lower right, that opens the Feedback
 * drawer.
 */
@Composable
private fun BoxScope.ServiceButton(scale: ProtoScale, onEvent: (Event) -> Unit) {
    ServiceMascotButton(
        scale = scale,
        modifier = Modifier.align(Alignment.TopStart)
            .offset(x = scale.x(3260), y = scale.y(1640)),
        onClick = { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Feedback))) },
    )
}

/**
 * Right-page layout for the list tabs: a title, then a lazy list with items 26 units apart, placed
 * at FORM_X and 470 units down, 1191 × 1280 units in size.
 */
@Composable
private fun RightPageColumn(
    scope: BoxScope,
    scale: ProtoScale,
    title: String,
    content: LazyListScope.() -> Unit,
) {
    Column(
        modifier = with(scope) { Modifier.align(Alignment.TopStart) }
            .offset(scale.x(FORM_X), scale.y(470))
            .width(scale.x(FORM_W))
            .height(scale.y(1280)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = StarPlanetTheme.ink, fontSize = scale.text(80, 12), fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(scale.y(30)))
        // Callers add items through the LazyListScope lambda they pass in as content.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(scale.y(26)),
            content = content,
        )
    }
}

/**
 * Message centered 880 units down the right page, with an optional action button below it.
 */
@Composable
private fun RightPageMessage(
    scope: BoxScope,
    scale: ProtoScale,
    message: String,
    action: String?,
    onAction: () -> Unit,
) {
    Column(
        modifier = with(scope) { Modifier.align(Alignment.TopStart) }
            .offset(scale.x(FORM_X), scale.y(880))
            .width(scale.x(FORM_W)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = StarPlanetTheme.ink, fontSize = scale.text(66, 10), fontWeight = FontWeight.Bold)
        // With a null action only the message shows, with no spacer and no button.
        action?.let {
            Spacer(modifier = Modifier.height(scale.y(40)))
            RightPageAction(scale, it, enabled = true, onClick = onAction)
        }
    }
}

/**
 * Pill action button that stays clickable but ignores taps when disabled, showing muted colors
 * instead.
 */
@Composable
private fun RightPageAction(
    scale: ProtoScale,
    label: String,
    enabled: Boolean,
    width: Dp? = null,
    onClick: () -> Unit,
) {
    // The enabled check lives in the click handler, because StarPressButton receives no enabled
    // flag here. The handler is rebuilt when enabled or onClick changes.
    val handleClick = remember(enabled, onClick) {
        {
            if (enabled) {
                onClick()
            }
        }
    }
    // The width defaults to 520 units; FavoriteListItem passes 300.
    StarPressButton(
        onClick = handleClick,
        modifier = Modifier
            .width(width ?: scale.x(520))
            .height(scale.y(130).coerceAtLeast(44.dp)),
        shape = scale.pill(),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (enabled) StarPlanetTheme.fieldRim else StarPlanetTheme.muteFill,
            contentColor = Color.White,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(label, color = if (enabled) Color.White else StarPlanetTheme.muted, fontSize = scale.text(56, 10), fontWeight = FontWeight.Bold)
    }
}

/**
 * Height of a field plate, at least 30dp.
 */
private fun profileFieldVisualHeight(scale: ProtoScale): Dp =
    scale.y(FORM_H).coerceAtLeast(30.dp)

/**
 * Tap height: the plate height raised to 44dp when it is smaller, so a 36dp plate sits in a 44dp
 * tap area.
 */
private fun profileFieldTouchHeight(scale: ProtoScale): Dp = profileFieldVisualHeight(scale).coerceAtLeast(44.dp)

/**
 * Personal form content: gender pills, nickname, birthday and grade choices, region, the save
 * button and a status line. It edits the MutableStates owned by PersonalPage and turns them into
 * an UpdateProfile on save.
 */
@Composable
internal fun LazyItemScope.PersonalPageItem(
    scale: ProtoScale,
    profile: UserProfile,
    state: ExperienceAppState,
    onEvent: (Event) -> Unit,
    gender: MutableState<String?>,
    nickname: MutableState<String>,
    birthday: MutableState<String>,
    pickingBirthday: MutableState<Boolean>,
    grade: MutableState<String?>,
    pickingGrade: MutableState<Boolean>,
    province: MutableState<String>,
    city: MutableState<String>,
    pickingRegion: MutableState<Boolean>,
) {
        // Form rows are spaced 16 units apart.
        Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(scale.y(16)),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(scale.x(64)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each pill writes the code "male" or "female". None of the pills clears
                        // the gender once it is set.
                        GenderPill(
                            scale = scale,
                            label = "男 孩",
                            selected = gender.value == "male",
                            modifier = Modifier.weight(1f),
                        ) { gender.value = "male" }
                        GenderPill(
                            scale = scale,
                            label = "女 孩",
                            selected = gender.value == "female",
                            modifier = Modifier.weight(1f),
                        ) { gender.value = "female" }
                    }
                    // The nickname input keeps at most 64 characters, enforced in
                    // NicknameFormContent.
                    FormRow(scale, "昵 称") { NicknameFormContent(scale, nickname) }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(scale.x(64)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A blank birthday is passed as null, so the placeholder shows.
                        CompactFormChoice(
                                scale = scale,
                                label = "生 日",
                                value = birthday.value.ifBlank { null },
                                placeholder = "请选择生日",
                                modifier = Modifier.weight(1f),
                                onClick = { pickingBirthday.value = true }
                            )
                        // The grade code is shown through gradeLabel, and a null grade shows the
                        // placeholder.
                        CompactFormChoice(
                                scale = scale,
                                label = "年 级",
                                value = grade.value?.let(::gradeLabel),
                                placeholder = "请选择年级",
                                modifier = Modifier.weight(1f),
                                onClick = { pickingGrade.value = true }
                            )
                    }
                    // The region field opens RegionDrawer by setting the pickingRegion flag.
                    FormRow(scale, "地 区") { RegionFormContent(scale, province, city, pickingRegion) }

                    // Rebuilt on every recomposition from the current field values. The nickname
                    // is trimmed, blank strings become null, and the profile's
                    // regionDatasetVersion is passed through unchanged.
                    val nextProfile =
                        UpdateProfile(
                            nickname = nickname.value.trim(),
                            grade = grade.value,
                            gender = gender.value,
                            birthday = birthday.value.ifBlank { null },
                            provinceCode = province.value.ifBlank { null },
                            cityCode = city.value.ifBlank { null },
                            regionDatasetVersion = profile.regionDatasetVersion,
                        )
                    // A pending operation id disables the button and switches its label to the
                    // saving text.
                    val profileBusy = state.profileUpdate.pendingOperationId != null
                    // The height is the width divided by PROFILE_SAVE_ASPECT, about 152.5 units
                    // for a width of 537, with a 44dp floor.
                    StarPressButton(
                        onClick = {
                            // An unchanged form after a failed save retries the same command.
                            if (state.profileUpdate.failure != null && state.profileUpdate.command == nextProfile) {
                                // A retry resends the stored command instead of building a new
                                // one.
                                onEvent(Event.RetryProfileUpdate)
                            } else {
                                // If anything was edited since the failure, or there was no
                                // failure, the freshly built command is submitted.
                                onEvent(Event.SubmitProfile(nextProfile))
                            }
                        },
                        modifier =
                            Modifier
                                .align(Alignment.CenterHorizontally)
                                .width(scale.x(537))
                                .height((scale.x(537) / PROFILE_SAVE_ASPECT).coerceAtLeast(44.dp)),
                        enabled = !profileBusy,
                        shape = RectangleShape,
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = Color.Transparent,
                                contentColor = Color.White,
                                disabledContainerColor = Color.Transparent,
                            ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // The button's art and label come from PersonalPageSaveButtonContent.
                        PersonalPageSaveButtonContent(profileBusy, state, scale)(this)
                    }
                    // A failure message takes priority. Otherwise the line shows state.message, or
                    // the default hint when there is none, and it turns green only for the exact
                    // saved message.
                    Text(
                        text = if (state.profileUpdate.failure != null) "保存失败，编辑内容已保留" else state.message
                            ?: "信息仅用于为孩子推荐更合适的内容",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = if (state.profileUpdate.failure != null) Color(0xFF9B2C2C) else if (state.message == "个人信息已保存") Color(
                            0xFF2E7D32
                        ) else StarPlanetTheme.muted,
                        fontSize = scale.text(46, 9),
                        fontWeight = FontWeight.Bold,
                    )
                }
}

/** 昵称 FormInput：输入内容最多保留 64 个字符。 */
@Composable
internal fun BoxScope.NicknameFormContent(scale: ProtoScale, nicknameDelegate: MutableState<String>) {
    // Delegating to the passed state lets this composable read and write the same state that
    // PersonalPage owns.
    var nickname by nicknameDelegate
    // The change handler is remembered per state object, so it is not recreated on every
    // keystroke.
    FormInput(
        scale = scale,
        value = nickname,
        hint = "你可爱的小名是",
        onChange = remember(nicknameDelegate) { { it: String -> nickname = it.take(64) } },
        modifier = Modifier.fillMaxSize(),
    )
}

/** 地区点选触发字段（选好居住地市级后回显省份+地市；点击开弹层）。 */
@Composable
internal fun BoxScope.RegionFormContent(
    scale: ProtoScale,
    provinceDelegate: MutableState<String>,
    cityDelegate: MutableState<String>,
    pickingRegionDelegate: MutableState<Boolean>,
) {
    val province by provinceDelegate
    val city by cityDelegate
    // Shows "province city" only when the city code resolves inside the saved province. Otherwise
    // the value is null and the placeholder shows.
    val value = RegionNames.city(province, city)?.let { c ->
        "${RegionNames.province(province)?.name.orEmpty()} ${c.name}"
    }
    // Remembered without keys, so it captures the delegate from the first composition.
    // PersonalPage also remembers that delegate without keys, so it stays the same object.
    val openPicker = remember { { pickingRegionDelegate.value = true } }
    FormTapField(scale = scale, label = value, placeholder = "说说你所在的城市", onClick = openPicker)
}

/**
 * Content of the save button: the save art, dimmed while saving, with a label that reflects the
 * update state.
 */
private class PersonalPageSaveButtonContent(
    private val saving: Boolean,
    private val state: ExperienceAppState,
    private val scale: ProtoScale
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Drawn at 0.55 alpha while saving and fully opaque otherwise.
            Image(
                painter = rememberAsyncImagePainter(StarPlanetArt.profileSave),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(if (saving) 0.55f else 1f),
                contentScale = ContentScale.Fit
            )
            // The label checks pending before failure, so a retry in flight shows the saving text
            // rather than the retry text.
            Text(
                text = when {
                    state.profileUpdate.pendingOperationId != null -> "保存中…"
                    state.profileUpdate.failure != null -> "重试保存"
                    else -> "确认保存"
                },
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = scale.text(66, 11),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** 年级选择中的"暂不填写"按钮文字：未选年级时用 ink 色，已选时用 muted 色。 */
@Composable
internal fun RowScope.GradePickerEmptyValue(current: String?, scale: ProtoScale) {
    Text("暂不填写", color = if (current == null) StarPlanetTheme.ink else StarPlanetTheme.muted, fontSize = scale.text(58, 11), fontWeight = FontWeight.Bold)
}

/** Row of three wheels (year, month, day) shown inside the birthday picker frame. */
internal class BirthdayWheelContent(
    private val scale: ProtoScale,
    private val maxDay: Int,
    private val yearDelegate: MutableState<Int>,
    private val monthDelegate: MutableState<Int>,
    private val dayDelegate: MutableState<Int>,
) {
    /**
     * Builds the three wheels side by side. Each wheel is a LazyColumn whose rows write straight
     * into the picker's states.
     */
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each wheel starts scrolled to the currently selected value.
            val selectedYearIndex = yearDelegate.value - BIRTH_YEARS.first
            // The start index counts the two lead spacers, so the selection lands in the third
            // row. For 2019 the index is 11, item 11 is 2017, and 2019 appears two rows below it.
            val yearListState = rememberLazyListState(selectedYearIndex.coerceAtLeast(0))
            val selectedMonthIndex = monthDelegate.value - 1
            // Month 6 gives index 5, so the month list opens with months 4, 5 and 6 in its first
            // three rows.
            val monthListState = rememberLazyListState(selectedMonthIndex.coerceAtLeast(0))
            val selectedDayIndex = dayDelegate.value - 1
            // Coerced to at least 0, so a value below 1 still gives a valid start index.
            val dayListState = rememberLazyListState(selectedDayIndex.coerceAtLeast(0))
            // The year column gets weight 1.2, against 1.0 for the month and day columns.
            val yearModifier = Modifier.weight(1.2f).fillMaxHeight()
            // Remembered on scale only. Rows read the shared states when they compose, so a change
            // of selection does not need a new builder.
            val yearContent: LazyListScope.() -> Unit = remember(scale) {
                {
                    wheelMargin(scale, "year-lead")
                    // Years are keyed by their own value, from BIRTH_YEARS.first + i for row i.
                    items(BIRTH_YEARS.count(), { i: Int -> BIRTH_YEARS.first + i }) { i -> YearItemContent(scale, yearDelegate)(this, i) }
                    wheelMargin(scale, "year-tail")
                }
            }
            LazyColumn(yearModifier, yearListState, content = yearContent)
            val monthModifier = Modifier.weight(1.0f).fillMaxHeight()
            val monthContent: LazyListScope.() -> Unit = remember(scale) {
                {
                    wheelMargin(scale, "month-lead")
                    // Twelve months, keyed 1..12.
                    items(12, { i: Int -> i + 1 }) { i -> MonthItemContent(scale, monthDelegate)(this, i) }
                    wheelMargin(scale, "month-tail")
                }
            }
            LazyColumn(monthModifier, monthListState, content = monthContent)
            val dayModifier = Modifier.weight(1.0f).fillMaxHeight()
            // Also keyed on maxDay, so changing the month or year rebuilds the day list with its
            // new length.
            val dayContent: LazyListScope.() -> Unit = remember(scale, maxDay) {
                { fillDays(scale, maxDay, dayDelegate, this) }
            }
            LazyColumn(dayModifier, dayListState, content = dayContent)
        }
    }

    /** Fills the day wheel with the days 1..maxDay between its margins. */
    private fun fillDays(scale: ProtoScale, maxDay: Int, dayDelegate: MutableState<Int>, lazyColumn: LazyListScope) {
        lazyColumn.wheelMargin(scale, "day-lead")
        // Days are keyed 1..maxDay, so going from 31 to 28 days removes only keys 29–31.
        lazyColumn.items(maxDay, { i: Int -> i + 1 }) { i -> DayItemContent(scale, dayDelegate)(this, i) }
        lazyColumn.wheelMargin(scale, "day-tail")
    }
}

/** One row of the year wheel; tapping it selects that year. */
internal class YearItemContent(
    private val scale: ProtoScale,
    private val yearDelegate: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i is the row's position among the years, not counting the lead spacers.
        val year = BIRTH_YEARS.first + i
        val label = "$year\u5E74"
        val selected = year == yearDelegate.value
        // Tapping writes the year into the shared state, and BirthdayPicker then re-clamps the day
        // against the new month length.
        val onClick = remember(year) { { yearDelegate.value = year } }
        ChoiceRow(scale, label, selected, onClick = onClick)
    }
}

/** One row of the month wheel; tapping it selects that month. */
internal class MonthItemContent(
    private val scale: ProtoScale,
    private val monthDelegate: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Row positions 0..11 map to months 1..12.
        val month = i + 1
        val label = "$month\u6708"
        val selected = month == monthDelegate.value
        // Tapping writes the month into the shared state. A shorter month then clamps the day in
        // BirthdayPicker.
        val onClick = remember(month) { { monthDelegate.value = month } }
        ChoiceRow(scale, label, selected, onClick = onClick)
    }
}

/** One row of the day wheel; tapping it selects that day. */
internal class DayItemContent(
    private val scale: ProtoScale,
    private val dayDelegate: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Row positions 0..maxDay-1 map to days 1..maxDay.
        val day = i + 1
        val label = "$day\u65E5"
        val selected = day == dayDelegate.value
        // Tapping writes the day into the picker's day state.
        val onClick = remember(day) { { dayDelegate.value = day } }
        ChoiceRow(scale, label, selected, onClick = onClick)
    }
}

/**
 * Label of the birthday confirm button. The RowScope argument exists only so the label can be
 * called from the button's content lambda.
 */
private class BirthdayPickerDayLabel(
    private val scale: ProtoScale,
) {
    @Composable
    private fun Content() {
        Text(
            text = "就选这天",
            fontSize = scale.text(64, 12),
            fontWeight = FontWeight.Bold,
        )
    }

    @Composable
    operator fun invoke(scope: RowScope) = Content()
}

/**
 * One province row in the browse column. Tapping it changes only which province's cities are
 * listed, not the saved pick.
 */
private class RegionProvinceRow(
  private val scale: ProtoScale,
  private val provinceState: MutableState<RegionProvince>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val province = RegionNames.provinces[index]
    ChoiceRow(
      scale = scale,
      label = province.name,
      selected = province.code == provinceState.value.code,
      onClick = remember(provinceState, province) { { provinceState.value = province } },
    )
  }
}

/**
 * One city row of the browsed province. Tapping it reports the pick through onPick, whose caller
 * closes the drawer.
 */
private class RegionCityRow(
  private val scale: ProtoScale,
  private val selectedProvince: String,
  private val selectedCity: String,
  private val onPick: (String, String) -> Unit,
  private val provinceState: MutableState<RegionProvince>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val city = provinceState.value.cities[index]
    // Marked selected only when the browsed province is the saved one and the city matches, so
    // browsing another province shows no selection.
    ChoiceRow(
      scale = scale,
      label = city.name,
      selected = provinceState.value.code == selectedProvince && city.code == selectedCity,
      onClick = remember(onPick, provinceState, city) {
        {
          // Reads provinceState when tapped, so the reported province code belongs to the same
          // list the city came from.
          onPick(provinceState.value.code, city.code)
        }
      },
    )
  }
}

/**
 * One search result row. Search results are never marked selected.
 */
private class RegionMatchRow(
  private val matches: List<Pair<RegionProvince, RegionCity>>,
  private val scale: ProtoScale,
  private val onPick: (String, String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Destructures the (province, city) pair built by matchRegions.
    val (province, city) = matches[index]
    ChoiceRow(
      scale = scale,
      label = "${province.name} ${city.name}",
      selected = false,
      onClick = remember(onPick, province, city) { { onPick(province.code, city.code) } },
    )
  }
}

/**
 * One redemption card: the masked hint, an optional package label, the target titles joined by " ·
 * ", and the redemption time.
 */
private class RedemptionItemContent(
  private val items: List<RedemptionItem>,
  private val scale: ProtoScale,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    Column(
      modifier = Modifier
          .fillMaxWidth()
          .background(StarPlanetTheme.page, scale.blob(40, 40, 40, 40))
          .padding(scale.x(40)),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = item.maskedHint,
        color = StarPlanetTheme.ink,
        fontSize = scale.text(56, 10),
        fontWeight = FontWeight.Bold,
      )
      // The package line is left out when packageLabel is null.
      item.packageLabel?.let {
        Text(
          text = it,
          color = StarPlanetTheme.fieldRim,
          fontSize = scale.text(48, 9),
          fontWeight = FontWeight.Bold,
        )
      }
      Text(
        text = item.targetTitles.joinToString(" · "),
        color = StarPlanetTheme.muted,
        fontSize = scale.text(44, 9),
      )
      // redeemedAt is shown exactly as received, with no formatting.
      Text(
        text = item.redeemedAt,
        color = StarPlanetTheme.muted,
        fontSize = scale.text(40, 8),
      )
    }
  }
}

/**
 * Notice shown in place of list rows when there are no redemptions.
 */
private class RedemptionsEmptyItem(
    private val scale: ProtoScale
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text("暂无兑换记录", color = StarPlanetTheme.muted, fontSize = scale.text(58, 10), fontWeight = FontWeight.Bold)
    }
}

/**
 * Retry button shown after a failed load. It is disabled while redemptions are loading.
 */
private class RetryRedemptionsAction(
    private val scale: ProtoScale,
    private val state: ExperienceAppState,
    private val onEvent: (Event) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RightPageAction(
            scale = scale,
            label = "重试加载",
            enabled = !state.redemptions.loading,
            onClick = remember(onEvent) { { onEvent(Event.RetryRedemptions) } }
        )
    }
}

/**
 * Load-more button. While loading, its label switches to the loading text and it ignores taps.
 */
private class LoadMoreRedemptionsAction(
    private val scale: ProtoScale,
    private val state: ExperienceAppState,
    private val onEvent: (Event) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RightPageAction(
            scale = scale,
            label = if (state.redemptions.loading) "加载中…" else "加载更多",
            enabled = !state.redemptions.loading,
            onClick = remember(onEvent) { { onEvent(Event.LoadMoreRedemptions) } }
        )
    }
}

/** 收藏列表项：一整张胶囊块 = blob(40,40,40,40)，块内含左标题、右动作与收藏心。 */
internal class FavoriteListItem(
    private val items: List<FavoriteItem>,
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit,
) {
    /**
     * Builds one favorite row: the title and favoriteLine on the left, then the study action and
     * the heart.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().background(StarPlanetTheme.page, scale.blob(40, 40, 40, 40)).padding(scale.x(40)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The title wraps to at most two lines.
                Text(item.title, color = StarPlanetTheme.ink, fontSize = scale.text(56, 10), fontWeight = FontWeight.Bold, maxLines = 2)
                Text(favoriteLine(item), color = StarPlanetTheme.muted, fontSize = scale.text(44, 9))
            }
            Spacer(modifier = Modifier.width(scale.x(30)))
            // An unavailable item gets a muted action that ignores taps through RightPageAction.
            val actionText = if (item.available) "去学习" else "暂不可用"
            val actionEnabled = item.available
            val actionWidth = scale.x(300)
            // 收藏行"去学习"：把整条 item 带回
            val onAction = remember(onEvent, item) {
                // Remembered per item, so the handler object is reused while the item stays the
                // same.
                FavoritesOpenAction(onEvent, item)
            }
            RightPageAction(scale = scale, label = actionText, enabled = actionEnabled, width = actionWidth, onClick = onAction)
            Spacer(modifier = Modifier.width(scale.x(30)))
            // Toggling sends ToggleFavorite with the episode id. The list itself is not changed
            // here.
            val onToggleFavorite = remember(onEvent, item) {
                FavoritesToggleAction(onEvent, item)
            }
            // 已收藏一律实心❤️
            FavoriteHeart(scale = scale, favored = true, onToggle = onToggleFavorite)
        }
    }
}

/**
 * Notice shown when there are no favorites.
 */
private class FavoritesEmptyText(
    private val scale: ProtoScale,
) {
    @Composable
    private fun Content() {
        Text(
            "还没有收藏。在课时旁点一下心形，就会收在这里。",
            color = StarPlanetTheme.muted,
            fontSize = scale.text(58, 10),
            fontWeight = FontWeight.Bold,
        )
    }

    @Composable
    operator fun invoke(scope: LazyItemScope) = Content()
}

/**
 * Click handler object implementing () -> Unit. It passes the whole favorite item in
 * Event.OpenFavorite.
 */
private class FavoritesOpenAction(
    private val onEvent: (Event) -> Unit,
    private val item: FavoriteItem,
) : () -> Unit {
    override fun invoke() = onEvent(Event.OpenFavorite(item))
}

/**
 * Click handler that sends ToggleFavorite with only the episode id.
 */
private class FavoritesToggleAction(
    private val onEvent: (Event) -> Unit,
    private val item: FavoriteItem,
) : () -> Unit {
    override fun invoke() = onEvent(Event.ToggleFavorite(item.episodeId))
}

/**
 * Company name line on the company page.
 */
private class CompanyPageNameLabel(
    private val scale: ProtoScale,
) {
    @Composable
    private fun Content() {
        Text(
            text = "示例企业",
            color = StarPlanetTheme.ink,
            fontSize = scale.text(58, 10),
            fontWeight = FontWeight.Bold,
        )
    }

    @Composable
    operator fun invoke(scope: LazyItemScope) = Content()
}

/**
 * Registration line, in small muted text.
 */
private class CompanyPageIcpLabel(
    private val scale: ProtoScale,
) {
    @Composable
    private fun Content() {
        Text(
            text = "示ICP备00000000号-1",
            color = StarPlanetTheme.muted,
            fontSize = scale.text(46, 9),
        )
    }

    @Composable
    operator fun invoke(scope: LazyItemScope) = Content()
}

/**
 * Always-enabled button that opens the support route from the company page.
 */
private class CompanyPageHelpAction(
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit,
) {
    @Composable
    private fun Content() {
        RightPageAction(
            scale,
            "帮助与支持",
            true,
        ) { onEvent(Event.OpenRoute(AppRoute.Support)) }
    }

    @Composable
    operator fun invoke(scope: LazyItemScope) = Content()
}

/**
 * First settings group: a single row that opens the personal form.
 */
private class SettingsDrawerAccount(
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit
) {
    @Composable
    fun Content() {
        DrawerRow(scale, "账号资料") { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Personal))) }
    }
}

/**
 * Second group: rows that open the three list tabs, separated by dividers.
 */
private class SettingsDrawerProfileTabs(
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit
) {
    @Composable
    fun Content() {
        DrawerRow(scale, "兑换记录") { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Redemptions))) }

        DrawerDivider(scale)

        DrawerRow(scale, "我的收藏") { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Favorites))) }

        DrawerDivider(scale)

        DrawerRow(scale, "企业介绍") { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Company))) }
    }
}

/**
 * Third group: rows for feedback and support, then a static contact row.
 */
private class SettingsDrawerSupport(
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit
) {
    @Composable
    fun Content() {
        DrawerRow(scale, "用户反馈") { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Feedback))) }

        DrawerDivider(scale)

        DrawerRow(scale, "帮助与支持") { onEvent(Event.OpenRoute(AppRoute.Support)) }

        DrawerDivider(scale)

        // Static row with no tap handler, laid out like DrawerInfoRow.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = scale.x(56), vertical = scale.y(44)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "客服微信",
                color = StarPlanetTheme.ink,
                fontSize = scale.text(62, 10),
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "12345678901",
                color = StarPlanetTheme.muted,
                fontSize = scale.text(62, 10),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Fourth group: a reminder row that cycles its value on each tap and saves every choice to
 * UsageLimitStore.
 */
private class SettingsDrawerUsageLimit(
    private val scale: ProtoScale,
) {
    /** 点击循环 关闭→15→30→45→60→关闭，并保存所选分钟数。 */
    @Composable
    operator fun invoke() {
        // Read from the store once, when the row enters composition.
        var minutes by remember { mutableStateOf(UsageLimitStore.limitMinutes()) }
        val cycle = remember {
            {
                // Any value other than 0, 15, 30 or 45, including 60, moves to 0, so a stored 20
                // goes to off on the next tap.
                val next = when (minutes) {
                    0 -> 15
                    15 -> 30
                    30 -> 45
                    45 -> 60
                    else -> 0
                }
                // Saved before the local state changes. The label then updates from minutes.
                UsageLimitStore.saveLimitMinutes(next)
                minutes = next
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 点击区占满剩余宽度，当前值标签显示在行尾。
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                DrawerRow(
                    scale = scale,
                    label = "使用时长提醒",
                    chevron = false,
                    onClick = cycle,
                )
            }
            // 0 shows the off label; any other value shows its minutes.
            Text(
                text = if (minutes == 0) "关闭" else "$minutes 分钟",
                modifier = Modifier.padding(end = scale.x(56)),
                color = StarPlanetTheme.fieldRim,
                fontSize = scale.text(62, 10),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Last group: the logout row, with no chevron.
 */
private class SettingsDrawerLogout(
    private val scale: ProtoScale,
    private val onEvent: (Event) -> Unit,
) {
    /** 退出登录行使用 fieldRim 色。 */
    @Composable
    operator fun invoke() {
        // Remembered per onEvent, so the row's handler stays stable across recompositions.
        val onLogout = remember(onEvent) {
            { onEvent(Event.Logout) }
        }
        DrawerRow(
            scale = scale,
            label = "退出登录",
            tint = StarPlanetTheme.fieldRim,
            chevron = false,
            onClick = onLogout,
        )
    }
}

/** 服务抽屉中居中显示的客服标题。 */
internal class ServiceDrawerSlogan(private val scale: ProtoScale) {
    /**
     * Invoked like a composable lambda: ServiceDrawerSlogan(scale)().
     */
    @Composable operator fun invoke() {
        // Fixed 150-unit-high box with the title centered in it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(scale.y(150)),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = "青禾AI客服",
                modifier = Modifier.align(Alignment.Center),
                color = StarPlanetTheme.ink,
                fontSize = scale.text(72, 11),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Feedback form: category chips, a multi-line body field, result notes and a submit button. The
 * category and body states belong to ServiceDrawer.
 */
internal class ServiceDrawerFeedbackForm(
    private val scale: ProtoScale,
    private val state: ExperienceAppState,
    private val categoryState: MutableState<String>,
    private val bodyState: MutableState<String>,
    private val onEvent: (Event) -> Unit
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(scale.x(40)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "想说点什么", color = StarPlanetTheme.ink, fontSize = scale.text(62, 10), fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(scale.y(30)))
            Row(horizontalArrangement = Arrangement.spacedBy(scale.x(20)), verticalAlignment = Alignment.Top) {
                // One chip per entry of FEEDBACK_CATEGORIES. The first element of each pair is
                // stored on selection, and the second is shown as the label.
                FEEDBACK_CATEGORIES.forEach { (category, label) ->
                    CategoryChip(
                        scale,
                        label,
                        categoryState.value == category,
                        { categoryState.value = category }
                    )
                }
            }
            Spacer(Modifier.height(scale.y(30)))
            // A 360-unit-high body box on panelFill.
            Box(
                modifier = Modifier.fillMaxWidth().height(scale.y(360)).background(StarPlanetTheme.panelFill, scale.blob(40, 40, 40, 40)),
                contentAlignment = Alignment.TopStart
            ) {
                // Disabled while a submission is loading, so the text cannot change mid-submit.
                StarPlanetField(
                    scale = scale,
                    value = bodyState.value,
                    // Feedback body is capped at 1000 characters
                    onValueChange = { bodyState.value = it.take(1000) },
                    placeholder = "请输入您想咨询的问题…",
                    modifier = Modifier.fillMaxSize(),
                    protoTextPx = 54,
                    minimumSp = 10,
                    fontWeight = FontWeight.Normal,
                    enabled = !state.feedback.loading,
                    singleLine = false
                )
            }
            // Failure note. The typed body remains in bodyState.
            state.feedback.failure?.let {
                Spacer(Modifier.height(scale.y(20)))
                Text("提交失败，输入内容已保留", color = Color(0xFF9B2C2C), fontSize = scale.text(46, 9), fontWeight = FontWeight.Bold)
            }
            // Success note, shown whenever the last submission has content. It can appear together
            // with the failure note if both are set.
            state.feedback.content?.let {
                Spacer(Modifier.height(scale.y(20)))
                Text("感谢反馈，我们已收到", color = Color(0xFF438D5A), fontSize = scale.text(46, 9), fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(scale.y(30)))
            // Enabled only with a non-blank body and no submission loading. Otherwise
            // RightPageAction ignores taps.
            RightPageAction(
                scale = scale,
                label = if (state.feedback.failure == null) "提交" else "重试提交",
                enabled = bodyState.value.trim().isNotEmpty() && !state.feedback.loading,
                onClick = {
                    val draft = state.feedbackDraft
                    // Retry the stored draft only when the form still holds the same input
                    if (state.feedback.failure != null && draft != null && draft.category == categoryState.value && draft.body == bodyState.value.trim()) {
                        // The retry resends the stored draft. The draft body is compared with the
                        // trimmed input because submissions send trimmed text.
                        onEvent(Event.RetryFeedback)
                    } else {
                        // Otherwise a new submission is sent with the selected category and the
                        // trimmed body.
                        onEvent(Event.SubmitFeedback(SubmitFeedback(categoryState.value, bodyState.value.trim())))
                    }
                }
            )
        }
    }
}

/**
 * Adapter that lets ServiceDrawer call the history list as ServiceDrawerFeedbackHistory(scale,
 * state)().
 */
internal class ServiceDrawerFeedbackHistory(private val scale: ProtoScale, private val state: ExperienceAppState) {
    @Composable
    operator fun invoke() = FeedbackHistoryList(scale, state)
}

/**
 * Settings overlay content whose events go through only while the tab is still Settings. Taps made
 * during the fade-out after leaving the tab are dropped.
 */
private class ProfileSettingsDrawerOverlay(
    private val scale: ProtoScale,
    private val selected: ProfileTab,
    private val onEvent: (Event) -> Unit
) {

    @Composable
    operator fun invoke(scope: BoxScope) {
        // The filtering lambda is remembered on the tab and onEvent, so it is rebuilt when either
        // changes.
        SettingsDrawer(
            scope,
            scale = scale,
            onEvent = remember(selected, onEvent) {
                { event -> if (selected == ProfileTab.Settings) onEvent(event) }
            }
        )
    }
}

/**
 * The same filter for the service drawer, passing events on only while the tab is Feedback.
 */
private class ProfileServiceDrawerOverlay(
    private val scale: ProtoScale,
    private val state: ExperienceAppState,
    private val selected: ProfileTab,
    private val onEvent: (Event) -> Unit
) {

    @Composable
    operator fun invoke(scope: BoxScope) {
        ServiceDrawer(
            scope,
            scale = scale,
            state = state,
            onEvent = remember(selected, onEvent) {
                { event -> if (selected == ProfileTab.Feedback) onEvent(event) }
            }
        )
    }
}

/**
 * Wraps drawer content in a full-width Column, so a ColumnScope builder can sit inside a single
 * lazy item.
 */
private class DrawerShellContent(
    private val content: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    private fun Content() {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }

    @Composable operator fun invoke(scope: LazyItemScope) = Content()
}
