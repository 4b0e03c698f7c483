package com.beldevia.kidclass

import android.content.Context
import android.content.res.Configuration

/**
 * 应用内固定字号倍率——不受系统「字体大小」设置影响。
 */
object FixedFontScale {

    /** 钉死的字号倍率。1.0 = 完全不随系统字号变化。 */
    const val DESIGN_FONT_SCALE: Float = 1f

    /**
     * 系统 fontScale 已是 1.0 时原样返回；否则返回一个 fontScale 固定为 1.0 的配置 Context。
     */
    fun wrap(base: Context): Context {
        // Exact float comparison: any other system value, such as 1.15, gets wrapped.
        if (base.resources.configuration.fontScale == DESIGN_FONT_SCALE) return base
        // A fresh Configuration leaves its other fields undefined, so only fontScale is
        // overridden.
        val config = Configuration().also { it.fontScale = DESIGN_FONT_SCALE }
        return base.createConfigurationContext(config)
    }
}
