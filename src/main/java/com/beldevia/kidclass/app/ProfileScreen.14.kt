package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.clickable
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.foundation.text.BasicTextField
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.text.font.FontWeight

/**
 * Customer-service drawer: contact rows, a feedback form, and the user's feedback history; the
 * back action closes it.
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
    // With no draft the category falls back to "content", which the "建议" chip below matches, so
    // that chip starts selected.
    var category by remember(feedbackId) { mutableStateOf(state.feedbackDraft?.category ?: "content") }
    var body by remember(feedbackId) { mutableStateOf(state.feedbackDraft?.body ?: "") }
    DrawerShell(scope, scale, "客服", { onEvent(Event.Back) }) {
        DrawerGroup(scale) {
            DrawerRow(scale, "免费咨询电话", "400-000-0000")
            DrawerDivider(scale)
            DrawerRow(scale, "商务合作邮箱", "contact@service.example")
            DrawerDivider(scale)
            DrawerRow(scale, "资质信息查询", "证件编号 / 学生姓名")
        }
        Spacer(Modifier.height(scale.y(46)))
        DrawerGroup(scale) {
            Column(Modifier.fillMaxWidth().padding(scale.x(40))) {
                Text("问题反馈", color = StarPlanetTheme.ink, fontSize = scale.text(52, 9), fontWeight = FontWeight.Bold)
                Text("提交后会自动脱敏并尽快回复。", modifier = Modifier.padding(top = scale.y(8)), color = StarPlanetTheme.muted, fontSize = scale.text(40, 8))
                Spacer(Modifier.height(scale.y(22)))
                // 分类选择
                Row(Modifier.fillMaxWidth()) {
                    // Each pair maps the visible label to the category value sent with the
                    // submission; the selected check compares against that value, not the label.
                    listOf("功能异常" to "bug", "建议" to "content", "其他" to "other").forEach { (label, value) ->
                        val selected = category == value
                        Box(
                            modifier = Modifier
                                .height(scale.y(64))
                                .clip(RoundedCornerShape(scale.y(32)))
                                .background(if (selected) StarPlanetTheme.yellow else StarPlanetTheme.cream)
                                .clickable { category = value }
                                .padding(horizontal = scale.x(26)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(label, color = StarPlanetTheme.ink, fontSize = scale.text(40, 8), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                        }
                        Spacer(Modifier.width(scale.x(14)))
                    }
                }
                Spacer(Modifier.height(scale.y(18)))
                // 正文
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(scale.y(240))
                        .clip(RoundedCornerShape(scale.y(28)))
                        .background(StarPlanetTheme.cream)
                        .padding(scale.x(24)),
                ) {
                    BasicTextField(
                        value = body,
                        onValueChange = { body = it },
                        textStyle = TextStyle(color = StarPlanetTheme.ink, fontSize = scale.text(40, 8)),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.height(scale.y(18)))
                // Screenshot placeholder.
                UnavailableAttachmentHint(scale)
                Spacer(Modifier.height(scale.y(24)))
                val sending = state.feedback.loading
                Box(
                    modifier = Modifier
                        .align(Alignment.End)
                        .height(scale.y(72))
                        .clip(RoundedCornerShape(scale.y(36)))
                        .background(StarPlanetTheme.green)
                        .clickable(enabled = !sending) { onEvent(Event.SubmitFeedback(category, body)) }
                        .padding(horizontal = scale.x(32)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(if (sending) "提交中…" else "提交反馈", color = StarPlanetTheme.ink, fontSize = scale.text(44, 8), fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(scale.y(46)))
        DrawerGroup(scale) {
            FeedbackHistoryList(scale, state)
        }
    }
}

@Composable
private fun FeedbackHistoryList(scale: ProtoScale, state: ExperienceAppState) {
    val history = state.feedbackHistory
    val items = history.content
    Column(Modifier.fillMaxWidth().padding(scale.x(40))) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("我的反馈", color = StarPlanetTheme.ink, fontSize = scale.text(62, 10), fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The count appears only when the list exceeds the three rows shown, e.g. 5 items
            // reads "最近 3 条 · 共 5 条".
            if (items != null && items.size > 3) {
                Text("最近 3 条 · 共 ${items.size} 条", color = StarPlanetTheme.muted, fontSize = scale.text(42, 8))
            }
        }
        Spacer(Modifier.height(scale.y(24)))
        // Branch order matters: a list already loaded stays visible during a reload, "正在读取…" shows
        // only while nothing has loaded yet, and null with no load running is treated as a read
        // failure.
        when {
            items == null && history.loading -> FeedbackHistoryNote(scale, "正在读取…")
            items == null -> FeedbackHistoryNote(scale, "暂时无法读取反馈记录")
            items.isEmpty() -> FeedbackHistoryNote(scale, "还没有提交过反馈")
            else -> items.take(3).forEachIndexed { index, item ->
                if (index > 0) Spacer(Modifier.height(scale.y(18)))
                FeedbackHistoryRow(scale, item)
            }
        }
    }
}
