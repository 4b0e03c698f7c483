/*
 * Keeps one minute limit in private SharedPreferences, accepting only 0, 15, 30, 45 or 60. Until
 * install runs, reads return 0 and saves do nothing.
 */
package com.beldevia.kidclass.production

import android.content.Context
import android.content.SharedPreferences

internal object UsageLimitStore {
    private const val KEY = "usage.limit.minutes"
    private var preferences: SharedPreferences? = null
    private val allowed = setOf(0, 15, 30, 45, 60)

    fun install(context: Context) {
        if (preferences == null) {
            preferences = context.applicationContext.getSharedPreferences("beldevia-usage-limit-v1", Context.MODE_PRIVATE)
        }
    }

    fun limitMinutes(): Int {
        val value = preferences?.getInt(KEY, 0) ?: 0
        // A stored value outside the set, such as 20, reads back as 0.
        return if (value in allowed) value else 0
    }

    /**
     * 保存家长本地日限；允许关闭限制（0）。
     */
    fun saveLimitMinutes(value: Int) {
        // Values outside the set are silently dropped, and commit writes synchronously.
        if (value in allowed) preferences?.edit()?.putInt(KEY, value)?.commit()
    }
}
