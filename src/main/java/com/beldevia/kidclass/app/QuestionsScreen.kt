/*
 * Turns the app state's AI, consent, conversation and profile loads into one presentation (branch,
 * primary action, loading and submit flags, answers, conversation stubs) and draws the questions
 * panel from it over a dim scrim. QuestionsScreen rebuilds the presentation on every
 * recomposition, shows a note per branch or the answer list, and hands the bottom row to
 * QuestionsActions, which picks its controls from primaryAction. The typed question is the only
 * state held here; everything else leaves as an Event through onEvent and comes back as new state.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldevia.kidclass.production.ApiFailureKind
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp

/** Dim layer between the home screen and the questions panel. */
internal val ASK_SCRIM = Color(0x99000000)

/**
 * Builds the questions panel's presentation from the AI state. Branch order follows the reducer:
 * a disabled feature first, then failures, then a pending question, then consent, then answers.
 */
fun aiQuestionsPresentation(state: ExperienceAppState): AiQuestionsPresentation {
    val ai = state.ai
    val consent = ai.consent.content
    // Only the first non-null failure counts, in this order; for example, an ai.failure of another
    // kind hides a RateLimited consent failure, so the branch becomes Unavailable.
    val failure = ai.failure ?: ai.consent.failure ?: ai.conversations.failure ?: state.profile.failure
    // The first true case wins: a disabled feature with a failure stays Disabled, and a pending
    // operation shows Sending even while consent is missing. Consent content that has not loaded
    // counts as not granted.
    val branch = when {
        ai.disabled -> AiQuestionBranch.Disabled
        failure == ApiFailureKind.RateLimited -> AiQuestionBranch.RateLimited
        failure != null -> AiQuestionBranch.Unavailable
        ai.pendingOperationId != null -> AiQuestionBranch.Sending
        consent == null || !consent.granted -> AiQuestionBranch.ConsentRequired
        // Answer and Ready differ only by whether any answer exists; both offer Submit.
        ai.answers.isNotEmpty() -> AiQuestionBranch.Answer
        else -> AiQuestionBranch.Ready
    }
    // This when has no else branch, so a new branch value must be given an action here before the
    // code compiles.
    val primaryAction = when (branch) {
        AiQuestionBranch.ConsentRequired -> AiQuestionAction.GrantConsent
        AiQuestionBranch.Ready, AiQuestionBranch.Answer -> AiQuestionAction.Submit
        AiQuestionBranch.RateLimited, AiQuestionBranch.Unavailable -> AiQuestionAction.Retry
        // Null leaves QuestionsActions to draw the question field for Sending and nothing for
        // Disabled.
        AiQuestionBranch.Sending, AiQuestionBranch.Disabled -> null
    }
    // loading is true while any of the three loads runs; answers keep only their answer text, and
    // conversations keep only createdAt and bodyAvailable.
    return AiQuestionsPresentation(
        branch = branch,
        loading = ai.consent.loading || ai.conversations.loading || state.profile.loading,
        primaryAction = primaryAction,
        // The same conditions the reducer checks before it accepts a question.
        submitEnabled = consent?.granted == true &&
            ai.conversations.content != null &&
            !ai.conversations.loading &&
            ai.conversations.failure == null &&
            ai.pendingOperationId == null,
        answers = ai.answers.map { it.answer },
        conversations = ai.conversations.content.orEmpty().map { AiConversationPresentation(it.createdAt, it.bodyAvailable) },
    )
}

/**
 * 明远叔叔答疑: a panel drawn over the home screen. The parent grants consent first; then a question
 * can be sent, and answers stack up in the list. Failures offer a retry.
 */
@Composable
fun QuestionsScreen(state: ExperienceAppState, onEvent: (Event) -> Unit) {
    // Not remembered: each recomposition derives the presentation afresh from state.
    val presentation = aiQuestionsPresentation(state)
    // Held only while this composable stays in composition; leaving the screen drops the typed
    // text.
    var question by remember { mutableStateOf("") }
    // A new answer clears the field; a failed question keeps its text for another try.
    LaunchedEffect(presentation.answers.size) { question = "" }
    // The surface itself is transparent; the dim comes from the full-bleed box, and the panel art
    // and column sit on top of it.
    StarPlanetSurface(
        Color.Transparent,
        // A full-size box tinted with ASK_SCRIM; it only draws colour and sets no click or input
        // handling.
        fullBleedContent = {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(ASK_SCRIM)
            )
        },
    ) { scale ->
        // The full-size transparent button with an empty handler takes taps on empty areas, so
        // they do not reach the home screen beneath.
        StarPressButton(onClick = {}, modifier = Modifier.fillMaxSize(), shape = RectangleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp), pressScale = false) { Spacer(Modifier.fillMaxSize()) }
        // Panel art spans design x 300 to 3540 and y 180 to 1980; the character at x 420 to 1320
        // and the text column at x 1420 to 3370, y 330 to 1850, both fit inside it.
        Image(
            painter = rememberAsyncImagePainter(StarPlanetArt.askPanel),
            contentDescription = null,
            modifier = Modifier.align(Alignment.TopStart).offset(scale.x(300), scale.y(180)).width(scale.x(3240)).height(scale.y(1800)),
            contentScale = ContentScale.FillBounds,
        )
        Image(
            painter = rememberAsyncImagePainter(StarPlanetArt.greetShy),
            contentDescription = null,
            modifier = Modifier.align(Alignment.TopStart).offset(scale.x(420), scale.y(620)).width(scale.x(900)).height(scale.y(1030)),
            contentScale = ContentScale.Fit,
        )
        Column(
            modifier = Modifier.align(Alignment.TopStart).offset(scale.x(1420), scale.y(330)).width(scale.x(1950)).height(scale.y(1520)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("明远叔叔答疑", color = StarPlanetTheme.ink, fontSize = scale.text(96, 15), fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(scale.y(30)))
            // Sending shares the list branch with Ready and Answer, so earlier answers stay
            // visible while a question is pending.
            when (presentation.branch) {
                // Consent still loading lands in this branch too, because missing consent counts
                // as not granted, so it shows the reading note.
                AiQuestionBranch.ConsentRequired -> QuestionsNote(
                    scale,
                    if (presentation.loading) "正在读取…" else "向明远叔叔提问前，需要家长同意智能答疑服务的使用说明。",
                )
                AiQuestionBranch.RateLimited -> QuestionsNote(scale, "提问有点频繁，休息一下再来吧")
                AiQuestionBranch.Unavailable -> QuestionsNote(scale, "明远叔叔暂时不在，请稍后再试")
                AiQuestionBranch.Disabled -> QuestionsNote(scale, "答疑功能暂未开放")
                AiQuestionBranch.Ready, AiQuestionBranch.Sending, AiQuestionBranch.Answer -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        verticalArrangement = Arrangement.spacedBy(scale.y(24)),
                    ) {
                        // The prompt shows only before the first answer; while any load runs it
                        // reads as loading instead.
                        if (presentation.answers.isEmpty()) {
                            item { QuestionsNote(scale, if (presentation.loading) "正在读取…" else "有什么想问的？写下来问问明远叔叔吧") }
                        }
                        // Answer items have no key, so the list identifies them by position.
                        presentation.answers.forEach { answer -> item(content = askAnswerCardAnswerItem(answer, scale)) }
                        // Saved conversations are only counted; their bodies are not shown here.
                        if (presentation.conversations.isNotEmpty()) {
                            item { QuestionsNote(scale, "已保存 ${presentation.conversations.size} 次对话") }
                        }
                    }
                }
            }
            // Notices from the reducer, e.g. a question that is too long.
            state.message?.let { Text(it, color = StarPlanetTheme.fieldRim, fontSize = scale.text(50, 10), fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(scale.y(24)))
            // The field edits this screen's question state through the passed setter, and submit
            // reads it back from question.
            QuestionsActions(scale, state, presentation, question, { question = it }, onEvent)
        }
        // Back sends Event.Back whatever the branch, including while a question is Sending.
        StarBackButton(scale, StarPlanetArt.backWarm) { onEvent(Event.Back) }
    }
}

@Composable
private fun QuestionsNote(scale: ProtoScale, text: String) {
    // Line height takes the same 58 and 11 as the font size, so wrapped notes keep spacing matched
    // to their text.
    Text(text, color = StarPlanetTheme.inkSoft, fontSize = scale.text(58, 11), lineHeight = scale.lineHeight(58, 11))
}

/**
 * The bottom row: the question field with the ask button, the consent button, or retry. A failed
 * question can also be put aside with 知道了, which clears the failure.
 */
@Composable
private fun QuestionsActions(
    scale: ProtoScale,
    state: ExperienceAppState,
    presentation: AiQuestionsPresentation,
    question: String,
    onQuestion: (String) -> Unit,
    onEvent: (Event) -> Unit,
) {
    // Floor for the control heights below: scale.y(150) is raised to at least this many dp when
    // the scaled height falls short.
    val minimum = QuestionsScreenContract.MINIMUM_TOUCH_TARGET_DP.dp
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(scale.x(40)), verticalAlignment = Alignment.CenterVertically) {
        when (presentation.primaryAction) {
            // Disabled while any of the three loads runs.
            AiQuestionAction.GrantConsent -> QuestionsButton(scale, "家长同意", !presentation.loading) { onEvent(Event.GrantAiConsent) }
            AiQuestionAction.Retry -> {
                QuestionsButton(scale, "重试", !presentation.loading) { onEvent(Event.RetryAi) }
                // 知道了 appears only for ai.failure; a consent, conversation or profile failure
                // leaves only 重试 in this row.
                if (state.ai.failure != null) QuestionsButton(scale, "知道了", true) { onEvent(Event.ClearAiFailure) }
            }
            // Submit and null share this path; excluding Disabled leaves that branch with an empty
            // row, while Sending keeps the field, disabled, and relabels the button.
            AiQuestionAction.Submit, null -> if (presentation.branch != AiQuestionBranch.Disabled) {
                // The field takes all width left after the fixed 420-unit button and the 40-unit
                // gap.
                Box(Modifier.weight(1f).height(scale.y(150).coerceAtLeast(minimum))) {
                    OutlinedPill(scale) {
                        StarPlanetField(
                            scale,
                            question,
                            onQuestion,
                            "写下你的问题",
                            Modifier.fillMaxSize().padding(horizontal = scale.x(50)),
                            enabled = presentation.branch != AiQuestionBranch.Sending,
                        )
                    }
                }
                val sending = presentation.branch == AiQuestionBranch.Sending
                // Sends the text exactly as typed; enablement depends only on submitEnabled, not
                // on whether the text is empty.
                StarPressButton(
                    onClick = { onEvent(Event.SubmitAiQuestion(question)) },
                    modifier = Modifier.width(scale.x(420)).height(scale.y(150).coerceAtLeast(minimum)),
                    enabled = presentation.submitEnabled,
                    shape = RectangleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color.White,
                        disabledContainerColor = Color.Transparent,
                    ),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // Art and label share a centred box, so the label sits over the middle of the
                    // button image.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Image(
                            painter = rememberAsyncImagePainter(StarPlanetArt.askButton),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                        Text(if (sending) "思考中…" else "提问", color = Color.White, fontSize = scale.text(62, 11), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable
private fun QuestionsButton(scale: ProtoScale, label: String, enabled: Boolean, onClick: () -> Unit) {
    // Same height floor as the question field and ask button, so every control in the row meets
    // the minimum target.
    StarPressButton(
        onClick = onClick,
        modifier = Modifier.height(scale.y(150).coerceAtLeast(QuestionsScreenContract.MINIMUM_TOUCH_TARGET_DP.dp)),
        enabled = enabled,
        shape = scale.pill(),
        colors = ButtonDefaults.buttonColors(containerColor = StarPlanetTheme.fieldRim, contentColor = Color.White),
        contentPadding = PaddingValues(horizontal = scale.x(80), vertical = 0.dp),
    ) {
        Text(label, color = Color.White, fontSize = scale.text(62, 11), fontWeight = FontWeight.Bold)
    }
}
