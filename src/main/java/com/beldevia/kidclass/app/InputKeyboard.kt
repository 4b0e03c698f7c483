package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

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

/**
 * 声明式地把当前页的输入键盘模式设成 [kind]：Compose composition 一旦进入这块页面，
 * 就把 [InputKeyboard.kind] 锁到对应值；离开页面（dispose）自动复位成 Text。
 */
@Composable
fun KeyboardKind(kind: InputKeyboard.Kind) {
    // Keyed on kind, so a new kind first disposes (resets to Text) and then sets the new value.
    DisposableEffect(kind) {
        InputKeyboard.set(kind)
        onDispose { InputKeyboard.reset() }
    }
}
