/*
 * Snapshot for the AI question view: branch, flags, optional primary action, answer strings,
 * conversation rows.
 */
package com.beldevia.kidclass.app

data class AiQuestionsPresentation(
    val branch: AiQuestionBranch,
    val loading: Boolean,
    val primaryAction: AiQuestionAction?,
    val submitEnabled: Boolean,
    val answers: List<String>,
    val conversations: List<AiConversationPresentation>,
)
