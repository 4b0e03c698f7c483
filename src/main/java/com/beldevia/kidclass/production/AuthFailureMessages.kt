/*
 * Fixed auth failure messages, grouped in one object.
 */
package com.beldevia.kidclass.production

object AuthFailureMessages {
    const val RATE_LIMITED = "请求过于频繁，请稍后再试"
    const val OTP_INVALID = "验证码不对或已过期，请重新获取"
    const val BLOCKED = "账号已停用，请联系客服微信"
    const val OTP_NOT_ALLOWED = "该账号不能使用这个验证码"
    const val GENERIC = "登录服务暂不可用，请稍后再试"

    /**
     * Holds every message here except GENERIC, plus the session-restore text from AuthContract.
     */
    val VERBATIM: Set<String> = setOf(
        RATE_LIMITED,
        OTP_INVALID,
        BLOCKED,
        OTP_NOT_ALLOWED,
        SESSION_RESTORE_UNAVAILABLE,
    )
}
