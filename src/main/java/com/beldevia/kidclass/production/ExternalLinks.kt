/*
 * Opens https links in an outside app. It uses an application context that install stores, and
 * open returns false until then.
 */
package com.beldevia.kidclass.production

import android.content.Context
import android.content.Intent
import android.net.Uri

/** 统一允许的外跳边界；只放行 https 链接。 */
object ExternalLinks {
    private var appContext: Context? = null

    fun install(context: Context) {
        appContext = context.applicationContext
    }

    fun open(url: String): Boolean {
        val context = appContext ?: return false
        if (!url.startsWith("https://")) return false
        return try {
            // FLAG_ACTIVITY_NEW_TASK is needed because an application context is not an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Exception) {
            false
        }
    }
}
