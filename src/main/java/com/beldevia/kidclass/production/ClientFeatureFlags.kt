/*
 * Holds five on/off feature flags and renders each one as a display line with a status label.
 */
package com.beldevia.kidclass.production

/** Feature availability flags with their user-facing display lines. */
data class ClientFeatureFlags(
    val loginEnabled: Boolean,
    val mediaEnabled: Boolean,
    val aiEnabled: Boolean,
    val feedbackEnabled: Boolean,
    val messageCenterEnabled: Boolean,
) {
    /**
     * The order is fixed: login, media, AI, feedback, then message center. A disabled flag shows
     * 暂未开放 instead of 可用.
     */
    fun displayLines(): List<String> = listOf(
        "手机号登录：${availability(loginEnabled)}",
        "音视频课程：${availability(mediaEnabled)}",
        "AI 助教：${availability(aiEnabled)}",
        "意见反馈：${availability(feedbackEnabled)}",
        "消息中心：${availability(messageCenterEnabled)}",
    )

    private fun availability(enabled: Boolean): String = if (enabled) "可用" else "暂未开放"
}
