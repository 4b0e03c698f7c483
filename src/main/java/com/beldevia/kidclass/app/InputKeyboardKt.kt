@file:JvmName("InputKeyboardKt")

package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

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
