package com.beldevia.kidclass.production

/**
 * The last screen the user reached, read by the crash reporter when a record
 * is built. Nothing else about the user is kept here.
 */
object CrashContext {
    /**
     * Read once per record and stored as is; the length cap comes later.
     */
    var screen: String? = null

    /**
     * Runs the installed flush hook, if any, to upload the queued crash
     * records.
     */
    fun flush() {
        flushHook?.invoke()
    }

    /**
     * Stays null until CrashReporter.install sets it, so flush does nothing before that.
     */
    var flushHook: (() -> Unit)? = null
}
