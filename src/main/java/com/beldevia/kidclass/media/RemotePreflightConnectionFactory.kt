/*
 * Opens a RemotePreflightConnection for a URL through a given proxy.
 */
package com.beldevia.kidclass.media

import java.net.Proxy

interface RemotePreflightConnectionFactory {
    fun open(url: String, proxy: Proxy): RemotePreflightConnection
}
