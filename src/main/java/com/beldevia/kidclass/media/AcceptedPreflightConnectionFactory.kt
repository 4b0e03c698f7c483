/*
 * Delegates each open call to the wrapped activity's openHttpsPreflightConnection, passing the URL
 * and proxy through unchanged.
 */
package com.beldevia.kidclass.media

import java.net.Proxy

// Adapts the activity's HTTPS preflight opener to the connection factory interface.
internal class AcceptedPreflightConnectionFactory(
    private val activity: LocalMediaPlayerActivity
) : RemotePreflightConnectionFactory {
    override fun open(url: String, proxy: Proxy): RemotePreflightConnection {
        return activity.openHttpsPreflightConnection(url, proxy)
    }

    /**
     * Equality follows the wrapped activity, so two factories built for the same activity compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is AcceptedPreflightConnectionFactory && other.activity == activity
    }

    override fun hashCode(): Int {
        return activity.hashCode()
    }
}
