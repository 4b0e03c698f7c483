package com.beldevia.kidclass.app

import com.tencent.kuikly.compose.ui.graphics.Color

/** 更多入口一条：条目名、美术资源名、点缀色、跳联系 tab 标记。 */
internal data class MoreEntry(
    val label: String,
    val artwork: String,
    val accent: Color,
    val contact: Boolean = false,
    /** 版本更新入口标记。 */
    val update: Boolean = false
)
