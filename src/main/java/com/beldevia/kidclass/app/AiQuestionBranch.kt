/*
 * Lists the seven exclusive branches AiQuestionsPresentation reports in its branch field.
 */
package com.beldevia.kidclass.app

enum class AiQuestionBranch {
    ConsentRequired,
    Ready,
    Sending,
    Answer,
    RateLimited,
    Unavailable,
    Disabled,
}
