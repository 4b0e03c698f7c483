// Stands in for the Kuikly framework: text alignment and overflow.
package com.tencent.kuikly.compose.ui.text.style

enum class TextAlign { Start, Center, End }

enum class TextOverflow { Clip, Ellipsis, Visible }
