package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.beldevia.kidclass.production.AvatarPicker
import com.beldevia.kidclass.production.AvatarStore
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight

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
    var selectedAvatarIndex by remember { mutableStateOf(AvatarStore.avatarIndex().let { if (it in 0..7 || it == -2) it else 0 }) }
    // 自定义头像版本号；大于 0 时相机格显示自定义照片。
    var avatarVersion by remember { mutableStateOf(AvatarStore.customAvatarVersion()) }

    BookmarkLabel(scope, scale, "头 像")

    // 3×3 网格：首格为相机（自定义照片），其余 8 格为预置头像。
    Column(
        modifier = scope.run { Modifier.align(Alignment.TopStart) }.offset(scale.x(595), scale.y(513)),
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
                    if (tileIndex == 0) {
                        // The version is part of the URL, so each newly picked photo gives a
                        // different image request instead of the one already shown.
                        val customUrl = if (avatarVersion > 0) "avatar://custom?v=$avatarVersion" else null
                        CameraTile(scale, customUrl, selectedAvatarIndex == -2) {
                            AvatarPicker.pick { ok ->
                                if (ok) {
                                    // Reread only after a successful pick; on failure the tile and
                                    // the saved index stay as they were.
                                    avatarVersion = AvatarStore.customAvatarVersion()
                                    selectedAvatarIndex = -2
                                    // Saving -2 lets the camera tile be restored as selected on
                                    // re-entry, provided a custom version exists.
                                    AvatarStore.saveAvatarIndex(-2)
                                }
                            }
                        }
                    } else {
                        // Tiles 1..8 map to presets 0..7; for example, row 1, column 1 is tile 4,
                        // which maps to preset 3.
                        val index = tileIndex - 1
                        AvatarTile(scale, StarPlanetArt.avatars[index], selectedAvatarIndex == index) {
                            // The selection changes and is saved on the same tap, with no confirm
                            // step.
                            selectedAvatarIndex = index
                            AvatarStore.saveAvatarIndex(index)
                        }
                    }
                }
            }
        }
    }

    AccountLine(scope, scale, state)
}

/** “当前账号：…” 脱敏手机号行；有学习汇总时附大有币余额。 */
@Composable
private fun AccountLine(scope: BoxScope, scale: ProtoScale, state: ExperienceAppState) {
    val profile = state.profile.content
    val summary = state.learningSummary.content
    val text = buildString {
        // When no profile content is loaded, dashes stand in for the phone number.
        append("当前账号：${profile?.phoneMasked ?: "——"}")
        // The balance appears only once a learning summary has loaded.
        summary?.let { append(" · 大有币 ${it.pointsBalance}") }
    }
    Text(
        text = text,
        modifier = scope.run { Modifier.align(Alignment.TopStart) }.offset(scale.x(700), scale.y(1745)),
        color = Color.White,
        fontSize = scale.text(80, 12),
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Leaf page showing a bookmark title, the mascot greeting image and the account line; state is
 * read only by the account line.
 */
@Composable
private fun MascotLeafPage(scope: BoxScope, scale: ProtoScale, state: ExperienceAppState, title: String) {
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
