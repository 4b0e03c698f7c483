// Stands in for the Kuikly framework: text field values and keyboard kinds.
package com.tencent.kuikly.compose.ui.text.input

import com.tencent.kuikly.compose.ui.text.TextRange

data class TextFieldValue(val text: String = "", val selection: TextRange = TextRange(text.length))

enum class KeyboardType { Text, Number, Phone }
