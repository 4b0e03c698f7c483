/*
 * Decides whether the served app package counts as newer than the installed one. Equal byte
 * lengths mean up to date. A different length only counts as an update when the server's
 * modification time is later than the install time, and the served values then come back as an
 * update.
 */
package com.beldevia.kidclass.production

data class ClientUpdate(
    val publishedAtEpochMillis: Long,
    val apkBytes: Long,
    val publishedLabel: String,
)

internal fun decideClientUpdate(
    installedBytes: Long,
    installedAtEpochMillis: Long,
    servedBytes: Long,
    servedLastModifiedEpochMillis: Long,
    publishedLabel: String,
): ClientUpdateCheck {
    /**
     * A zero or negative length or timestamp, or a blank label, throws IllegalArgumentException
     * instead of returning a result.
     */
    require(installedBytes > 0L && servedBytes > 0L) { "apk length differs" }
    require(
        installedAtEpochMillis > 0L &&
            servedLastModifiedEpochMillis > 0L,
    ) { "timestamp differs" }
    require(publishedLabel.isNotBlank()) { "published label differs" }
    if (servedBytes == installedBytes) return ClientUpdateCheck.UpToDate
    /**
     * Example: served at 2000 ms against installed at 1500 ms with different lengths gives
     * Available, while 1500 against 1500 stays UpToDate.
     */
    if (servedLastModifiedEpochMillis <= installedAtEpochMillis) {
        return ClientUpdateCheck.UpToDate
    }
    return ClientUpdateCheck.Available(
        ClientUpdate(
            servedLastModifiedEpochMillis,
            servedBytes,
            publishedLabel,
        ),
    )
}
