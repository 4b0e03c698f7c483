// Stands in for the Kuikly framework: the source of press interactions (the stand-in emits none).
package com.tencent.kuikly.compose.foundation.interaction

class MutableInteractionSource
