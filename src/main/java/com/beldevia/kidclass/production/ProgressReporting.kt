/*
 * Minimum playhead advance, in milliseconds, between accepted heartbeats in ProgressSession.
 */
package com.beldevia.kidclass.production

const val HEARTBEAT_STEP_MILLIS = 15_000
