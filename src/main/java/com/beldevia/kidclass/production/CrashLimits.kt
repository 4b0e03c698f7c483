package com.beldevia.kidclass.production

/**
 * Field caps for a crash record, applied before the record reaches the spill
 * file so that a single oversized record cannot exhaust disk.
 */
internal object CrashLimits {
    /** A route name, never a click path. */
    const val SCREEN = 64
    const val EXCEPTION_TYPE = 160
    /**
     * The message has its own cap, separate from the larger stack cap below.
     */
    const val MESSAGE = 512

    /** The first frames, not the whole trace. */
    const val STACK = 4000
}
