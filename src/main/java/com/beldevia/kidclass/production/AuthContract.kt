/*
 * Validates phone numbers and one-time codes before login, normalizing phones to a +86 prefix.
 */
package com.beldevia.kidclass.production

fun normalizeMainlandPhone(raw: String): String {
    val trimmed = raw.trim()
    val local = when {
        trimmed.matches(Regex("""^1[3-9][0-9]{9}$""")) -> trimmed
        // Both 13800000000 and +8613800000000 end up as +8613800000000.
        trimmed.matches(Regex("""^\+861[3-9][0-9]{9}$""")) -> trimmed.removePrefix("+86")
        else -> throw IllegalArgumentException("mainland phone number is invalid")
    }
    return "+86$local"
}

fun requireOtpCode(raw: String): String {
    // Exactly six ASCII digits; anything else throws IllegalArgumentException.
    require(raw.matches(Regex("""^[0-9]{6}$"""))) { "OTP code is invalid" }
    return raw
}

const val SESSION_RESTORE_UNAVAILABLE = "网络异常，请检查网络后重试"
