/*
 * Holds the fixed endpoints, timeouts and response size cap the client uses, along with helpers
 * that build series and task URLs only from validated input and accept policy URLs only from a
 * fixed set.
 */
package com.beldevia.kidclass.production

object ProductionContract {
    const val API_ORIGIN = "https://api.learning-app.example"
    const val CLIENT_UPDATE_URL =
        "https://api.learning-app.example/download/app-android-latest.apk"
    const val CLIENT_CONFIG_URL = "$API_ORIGIN/api/v1/client-config"
    const val CATALOG_HOME_URL = "$API_ORIGIN/api/v1/catalog/home"
    const val AUDIO_SERIES_URL = "$API_ORIGIN/api/v1/catalog/series/growth-audio-01"
    const val VIDEO_SERIES_URL = "$API_ORIGIN/api/v1/catalog/series/growth-video-01"
    const val PLAYBACK_AUTHORIZATIONS_URL = "$API_ORIGIN/api/v1/media/playback-authorizations"
    const val OTP_REQUEST_URL = "$API_ORIGIN/api/v1/auth/otp/request"
    const val OTP_VERIFY_URL = "$API_ORIGIN/api/v1/auth/otp/verify"
    const val REFRESH_URL = "$API_ORIGIN/api/v1/auth/refresh"
    const val LOGOUT_URL = "$API_ORIGIN/api/v1/auth/logout"
    const val CONNECT_TIMEOUT_MILLIS = 8_000
    const val READ_TIMEOUT_MILLIS = 12_000
    /**
     * 512 KiB, that is 524,288 bytes.
     */
    const val MAX_RESPONSE_BYTES = 512 * 1024

    private val policyUrls = setOf("$API_ORIGIN/privacy", "$API_ORIGIN/terms")

    /**
     * Returns the argument unchanged when it is one of the two policy addresses, and throws
     * IllegalArgumentException otherwise.
     */
    fun requirePolicyUrl(value: String): String {
        require(value in policyUrls) { "policy URL is outside the production allowlist" }
        return value
    }

    /**
     * The slug pattern keeps slashes, query characters and uppercase letters out of the built
     * path.
     */
    fun seriesUrl(slug: String): String {
        require(slug.matches(SLUG)) { "series slug is invalid" }
        return "$API_ORIGIN/api/v1/catalog/series/$slug"
    }

    /**
     * Accepts only a slug listed in SUBJECT_SLUGS and places it as the subject_slug query value.
     */
    fun tasksUrl(subjectSlug: String): String {
        require(subjectSlug in SUBJECT_SLUGS) { "subject slug is invalid" }
        return "$API_ORIGIN/api/v1/me/tasks/current?subject_slug=$subjectSlug"
    }

    /**
     * Same pattern as the file-private SLUG in the catalog parser, kept private to this object.
     */
    private val SLUG = Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$")
}
