/*
 * Lists the primary actions an AiQuestionsPresentation can offer; null means none.
 */
package com.beldevia.kidclass.app

enum class AiQuestionAction {
    GrantConsent,
    Submit,
    Retry,
}
