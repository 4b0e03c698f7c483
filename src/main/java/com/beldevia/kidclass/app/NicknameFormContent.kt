package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.ui.Modifier

/** 昵称 FormInput：输入内容最多保留 64 个字符。 */
@Composable
internal fun BoxScope.NicknameFormContent(scale: ProtoScale, nicknameDelegate: MutableState<String>) {
    var nickname by nicknameDelegate
    FormInput(
        scale = scale,
        value = nickname,
        placeholder = "你可爱的小名是",
        onValueChange = remember(nicknameDelegate) { { it: String -> nickname = it.take(64) } },
        modifier = Modifier.fillMaxSize(),
    )
}
