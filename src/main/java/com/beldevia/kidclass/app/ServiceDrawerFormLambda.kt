package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beldevia.kidclass.production.SubmitFeedback
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.text.font.FontWeight

/**
 * Category and body live in caller-owned MutableState, so typed input outlives this object and is
 * still there after a failed submit.
 */
internal class ServiceDrawerFormLambda(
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
                // A chip shows as selected when its category key equals the current category; its
                // label is only displayed.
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
            Box(
                modifier = Modifier.fillMaxWidth().height(scale.y(360)).background(StarPlanetTheme.panelFill, scale.blob(40, 40, 40, 40)),
                contentAlignment = Alignment.TopStart
            ) {
                StarPlanetField(
                    scale = scale,
                    value = bodyState.value,
                    // Feedback body is capped at 1000 characters
                    onChange = { bodyState.value = it.take(1000) },
                    placeholder = "请输入您想咨询的问题…",
                    modifier = Modifier.fillMaxSize(),
                    height = 54,
                    fontSize = 10,
                    fontWeight = FontWeight.Normal,
                    enabled = !state.feedback.loading,
                    singleLine = false
                )
            }
            state.feedback.failure?.let {
                Spacer(Modifier.height(scale.y(20)))
                Text("提交失败，输入内容已保留", color = Color(0xFF9B2C2C), fontSize = scale.text(46, 9), fontWeight = FontWeight.Bold)
            }
            state.feedback.content?.let {
                Spacer(Modifier.height(scale.y(20)))
                Text("感谢反馈，我们已收到", color = Color(0xFF438D5A), fontSize = scale.text(46, 9), fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(scale.y(30)))
            RightPageAction(
                scale = scale,
                label = if (state.feedback.failure == null) "提交" else "重试提交",
                enabled = bodyState.value.trim().isNotEmpty() && !state.feedback.loading,
                onClick = {
                    val draft = state.feedbackDraft
                    // Retry the stored draft only when the form still holds the same input
                    if (state.feedback.failure != null && draft != null && draft.category == categoryState.value && draft.body == bodyState.value.trim()) {
                        onEvent(Event.RetryFeedback)
                    } else {
                        // A changed category or body sends a new submission with the body trimmed,
                        // e.g. "  hi " is sent as "hi".
                        onEvent(Event.SubmitFeedback(SubmitFeedback(categoryState.value, bodyState.value.trim())))
                    }
                }
            )
        }
    }
}
