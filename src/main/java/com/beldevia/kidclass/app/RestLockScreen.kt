/*
 * Shows a rest lock screen that calls onUnlock only after the typed answer equals challengeA +
 * challengeB. The typed text and an error flag live in remembered Compose state. Editing the field
 * filters the text and clears the error, and the button either unlocks or sets the error flag.
 * When that flag is set, an error line appears under the input row. The caller picks the two
 * numbers and decides what unlocking does.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.input.KeyboardType
import com.tencent.kuikly.compose.ui.unit.dp

@Composable
fun RestLockScreen(
    challengeA: Int,
    challengeB: Int,
    onUnlock: () -> Unit,
) {
    // Holds digits only, at most three, because onValueChange filters the input and then truncates
    // it; for example, typing "1a234" becomes "1234" and then "123".
    var answer by remember { mutableStateOf("") }
    // Set only by a failed check and reset by any edit, so the error line disappears as soon as
    // the user types again.
    var wrong by remember { mutableStateOf(false) }

    // Requests the number keyboard kind for this screen, matching the field's KeyboardType.Number
    // below.
    KeyboardKind(InputKeyboard.Kind.Number)
    // Everything below is laid out in this surface's content block, and every size comes from the
    // scale it provides.
    StarPlanetSurface(StarPlanetTheme.canvas) { scale ->
        // Full-screen button with an empty click handler, drawn behind the panel
        StarPressButton(
            onClick = {},
            modifier = Modifier.fillMaxSize(),
            shape = RectangleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xF2FFF6E3), contentColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp),
        ) {}

        // The centred panel is drawn after the full-screen button, so it sits on top of that
        // button.
        Column(
            modifier = Modifier.align(Alignment.Center).width(scale.x(1700))
                .background(StarPlanetTheme.surface, scale.blob(120, 120, 120, 120))
                .padding(horizontal = scale.x(120), vertical = scale.y(110)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("今天学得真棒！", color = StarPlanetTheme.ink, fontSize = scale.text(120, 18), fontWeight = FontWeight.Bold, lineHeight = scale.lineHeight(120, 18))
            Spacer(Modifier.height(scale.y(30)))
            Text("已经连续学习了设定的时长，先休息一下眼睛吧", color = StarPlanetTheme.inkSoft, fontSize = scale.text(58, 10), lineHeight = scale.lineHeight(58, 10))
            Spacer(Modifier.height(scale.y(70)))

            // The prompt shows both operands but never the sum, so the user must work it out.
            Text("家长验证：$challengeA + $challengeB = ?", color = StarPlanetTheme.ink, fontSize = scale.text(72, 12), fontWeight = FontWeight.Bold, lineHeight = scale.lineHeight(72, 12))
            Spacer(Modifier.height(scale.y(40)))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // coerceAtLeast(56.dp) keeps the field at least 56dp tall even when scale.y(150)
                // is smaller, and the button below uses the same expression so both items in the
                // row share one height.
                Box(modifier = Modifier.width(scale.x(500)).height(scale.y(150).coerceAtLeast(56.dp))) {
                    OutlinedPill(scale) {
                        StarPlanetField(
                            scale,
                            value = answer,
                            onValueChange = {
                                answer = it.filter(Char::isDigit).take(3)
                                wrong = false
                            },
                            placeholder = "答案",
                            modifier = Modifier.fillMaxSize().padding(horizontal = scale.x(50)),
                            keyboardType = KeyboardType.Number,
                            singleLine = true,
                        )
                    }
                }
                Spacer(Modifier.width(scale.x(50)))
                // toIntOrNull gives null for an empty answer, and null never equals the Int sum,
                // so pressing with an empty field sets wrong. With 7 + 8, "15" unlocks and "14"
                // shows the error. Because the answer is capped at three digits, a sum above 999
                // can never be matched.
                StarPressButton(
                    onClick = {
                        if (answer.toIntOrNull() != challengeA + challengeB) wrong = true else onUnlock()
                    },
                    modifier = Modifier.height(scale.y(150).coerceAtLeast(56.dp)),
                    shape = scale.pill(),
                    colors = ButtonDefaults.buttonColors(containerColor = StarPlanetTheme.fieldRim, contentColor = Color.White),
                    contentPadding = PaddingValues(horizontal = scale.x(80), vertical = 0.dp),
                    content = {
                        Text("继续使用", fontSize = scale.text(60, 11), fontWeight = FontWeight.Bold)
                    },
                )
            }
            // The spacer and error text are composed only while wrong is true, so the panel grows
            // only when a check fails.
            if (wrong) {
                Spacer(Modifier.height(scale.y(30)))
                Text("答案不对，再试一次", color = Color(0xFF9B2C2C), fontSize = scale.text(50, 9), fontWeight = FontWeight.Bold)
            }
        }
    }
}
