/*
 * Defines a string key-value store whose mutating calls report success as a Boolean.
 */
package com.beldevia.kidclass.production

interface StringPreferences {
    fun get(key: String): String?

    fun put(key: String, value: String): Boolean

    fun remove(vararg keys: String): Boolean

    fun replace(activeKey: String, value: String, temporaryKey: String): Boolean
}
