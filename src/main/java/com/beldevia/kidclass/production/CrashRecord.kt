package com.beldevia.kidclass.production

/** One captured exception, device facts deliberately excluded. */
internal data class CrashRecord(
    val eventId: String,
    val kind: String,
    val occurredAtEpochMillis: Long,
    val screen: String?,
    val exceptionType: String,
    val message: String,
    val stackExcerpt: String,
)
