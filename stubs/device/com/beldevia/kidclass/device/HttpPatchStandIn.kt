// Stands in for the device's HTTP stack, which the JVM lacks in one verb: Android's
// HttpURLConnection sends PATCH, while java.net.HttpURLConnection refuses every method outside its
// fixed list. This gives the list's TRACE slot (which the app never uses) to PATCH.
package com.beldevia.kidclass.device

import java.net.HttpURLConnection

object HttpPatchStandIn {
    @JvmStatic
    fun install() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        @Suppress("UNCHECKED_CAST")
        val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
        val trace = methods.indexOf("TRACE")
        if (trace >= 0) methods[trace] = "PATCH"
    }
}
