package com.beldevia.kidclass.app

/**
 * 全局输入法 hint：
 *  — 业务侧通过 [KeyboardKind] 把当前表单设成对应 kind，离开页面再复位成 Text。
 */
object InputKeyboard {

    enum class Kind { Text, Number, Phone }

    /**
     * One shared value. The last set wins, and reset ignores which caller set it.
     */
    private var current: Kind = Kind.Text

    fun kind(): Kind = current

    fun set(kind: Kind) {
        current = kind
    }

    /** 把 hint 复位回默认。[KeyboardKind] 在 dispose 时调用。 */
    fun reset() {
        current = Kind.Text
    }
}
