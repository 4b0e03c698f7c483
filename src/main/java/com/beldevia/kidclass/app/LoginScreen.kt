/*
 * Draws a two-step phone login screen: a phone step with a consent toggle, then a six-digit code
 * step, chosen by state.codeRequested. LoginScreen keeps the field values, the consent flag and
 * the phone focus flag locally, and passes each value with its setter down to PhoneStep, CodeStep
 * and CodeCells. Each edit goes through digitsOnly, then updates the local value and is sent
 * upward as an Event through onEvent. Sizes and offsets come from the ProtoScale s, and three
 * mascot images fade between poses as the step and focus change.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.ExternalLinks
import com.beldevia.kidclass.production.ProductionContract
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.alpha
import com.tencent.kuikly.compose.ui.focus.onFocusChanged
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.graphics.StrokeCap
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.TextRange
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.input.KeyboardType
import com.tencent.kuikly.compose.ui.text.input.TextFieldValue
import com.tencent.kuikly.compose.ui.text.style.TextAlign
import com.tencent.kuikly.compose.ui.unit.dp

@Composable
fun LoginScreen(state: ExperienceAppState, onEvent: (Event) -> Unit) {
    KeyboardKind(InputKeyboard.Kind.Phone)
    // Loading covers both network phases. It disables the text fields and blocks the continue and
    // resend actions.
    val loading = state.authState == AuthState.RequestingCode || state.authState == AuthState.Verifying
    // remember has no key, so these fields read state.phone and state.code only on first
    // composition, with the cursor at the end. After that they change only through the setters
    // passed to the steps.
    var phone by remember { mutableStateOf(TextFieldValue(state.phone, TextRange(state.phone.length))) }
    var code by remember { mutableStateOf(TextFieldValue(state.code, TextRange(state.code.length))) }
    // Consent is held only here, not in ExperienceAppState, so it starts unchecked each time this
    // screen enters composition.
    var agreed by remember { mutableStateOf(false) }
    var phoneFocused by remember { mutableStateOf(false) }
    // The focus flag is cleared on every step switch, so the typing pose cannot stay set from the
    // phone field once the code step replaces it.
    LaunchedEffect(state.codeRequested) { phoneFocused = false }
    // Exactly one pose target is 1 at a time. If codeRequested is true, the code pose shows.
    // Otherwise a focused phone field gives the typing pose, and an unfocused one gives the idle
    // pose.
    val typing = !state.codeRequested && phoneFocused
    val idleAlpha by animateFloatAsState(if (!state.codeRequested && !typing) 1f else 0f, label = "mascotIdle")
    val typingAlpha by animateFloatAsState(if (typing) 1f else 0f, label = "mascotTyping")
    val codeAlpha by animateFloatAsState(if (state.codeRequested) 1f else 0f, label = "mascotCode")
    // The lambda receives the ProtoScale s, which converts every x, y, square and text value
    // below.
    StarPlanetSurface(StarPlanetTheme.canvas) { s ->
        val cloudSlot = Modifier
            .align(Alignment.TopStart)
            .offset(s.x(2600), s.y(90))
            .width(s.x(1000)).height(s.y(290))
        // The cloud is decorative, so its content description is null.
        Image(rememberAsyncImagePainter(StarPlanetArt.cloud), null, cloudSlot, contentScale = ContentScale.Fit)

        val mascotSlot = Modifier
            .align(Alignment.TopStart)
            .offset(s.x(453), s.y(1000))
            .width(s.x(860)).height(s.y(1107))
        // The three mascot poses are stacked and cross-faded by alpha.
        Box(mascotSlot) {
            // All three images stay composed and only their alpha changes. This lets
            // animateFloatAsState cross-fade between poses instead of swapping images abruptly.
            listOf(
                StarPlanetArt.loginIdle to idleAlpha,
                StarPlanetArt.loginTyping to typingAlpha,
                StarPlanetArt.loginCode to codeAlpha,
            ).forEach { (path, a) ->
                Image(
                    rememberAsyncImagePainter(path),
                    null,
                    Modifier.fillMaxSize().alpha(a),
                    contentScale = ContentScale.Fit,
                )
            }
        }

        Column(
            Modifier
                .align(Alignment.TopCenter)
                .width(s.x(1934)).fillMaxHeight()
                .background(StarPlanetTheme.surface, s.blob(110, 110, 110, 110))
                .padding(horizontal = s.x(254), vertical = s.y(70)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The card shows one step at a time. The step depends only on state.codeRequested,
            // never on the local field values.
            if (!state.codeRequested) {
                // The lambdas write back into this screen's remembered state, so PhoneStep itself
                // stays stateless.
                PhoneStep(s, state, loading, agreed, phone, onEvent, { phone = it },
                    { agreed = it }, { phoneFocused = it })
            } else {
                CodeStep(s, state, loading, code, onEvent) { code = it }
            }
        }
    }
}

@Composable
private fun PhoneStep(
    s: ProtoScale, state: ExperienceAppState, loading: Boolean, agreed: Boolean, phone: TextFieldValue,
    onEvent: (Event) -> Unit, onPhone: (TextFieldValue) -> Unit, onAgreed: (Boolean) -> Unit,
    onPhoneFocus: (Boolean) -> Unit,
) {
    Spacer(Modifier.height(s.y(110)))
    Text("登录/注册", color = StarPlanetTheme.ink, fontSize = s.text(130, 18), fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(s.y(110)))

    // The coerceAtLeast keeps the field at least 52dp tall when the scale shrinks it.
    RimField(s, Modifier.fillMaxWidth().height(s.y(200).coerceAtLeast(52.dp))) {
        Row(Modifier.fillMaxSize().padding(horizontal = s.x(70)), verticalAlignment = Alignment.CenterVertically) {
            Text("+86", color = StarPlanetTheme.ink, fontSize = s.text(86, 15), fontWeight = FontWeight.Bold)
            Text("›", modifier = Modifier.padding(start = s.x(20)), color = StarPlanetTheme.muted, fontSize = s.text(86, 15))
            Box(Modifier.padding(horizontal = s.x(50)).width(s.x(6).coerceAtLeast(1.dp))
                .height(s.y(150)).background(StarPlanetTheme.muteFill))
            StarPlanetField(
                s,
                phone,
                { candidate ->
                    val filtered = candidate.digitsOnly(11)
                    // The local value and the PhoneChanged event get the same filtered text, so
                    // both stay digit-only and at most 11 characters long.
                    onPhone(filtered); onEvent(Event.PhoneChanged(filtered.text))
                },
                "请输入手机号",
                Modifier.fillMaxSize().onFocusChanged { onPhoneFocus(it.isFocused) },
                86,
                15,
                keyboardType = KeyboardType.Phone,
                enabled = !loading,
            )
        }
    }
    Spacer(Modifier.height(s.y(80)))

    ConsentRow(s, agreed, onAgreed)

    Spacer(Modifier.height(s.y(110)))
    // Continue needs consent, exactly 11 digits and no request in flight. For example, 10 digits
    // with consent still leaves it disabled.
    val enabled = agreed && phone.text.length == 11 && !loading
    // The button is never turned off. It is only recolored, and the click handler checks enabled
    // itself, so taps while disabled do nothing.
    StarPressButton(
        { if (enabled) onEvent(Event.RequestCode) },
        Modifier.size(s.square(235).coerceAtLeast(52.dp)), shape = s.pill(),
        colors = ButtonDefaults.buttonColors(containerColor = if (enabled) StarPlanetTheme.fieldRim else StarPlanetTheme.muteFill, contentColor = if (enabled) Color.White else StarPlanetTheme.muted),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Arrow chevron drawn as two rounded strokes.
        Canvas(Modifier.size(s.square(88).coerceAtLeast(18.dp))) {
            // Stroke width scales with the canvas. At the 18dp minimum it is about 3dp.
            val stroke = size.width * 0.17f
            // The two strokes meet at (0.74, 0.5) of the canvas, which forms a right-pointing
            // chevron. Its colour follows the same enabled rule as the button.
            drawLine(if (enabled) Color.White else StarPlanetTheme.muted,
                Offset(size.width * 0.32f, size.height * 0.1f),
                Offset(size.width * 0.74f, size.height * 0.5f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawLine(if (enabled) Color.White else StarPlanetTheme.muted,
                Offset(size.width * 0.74f, size.height * 0.5f),
                Offset(size.width * 0.32f, size.height * 0.9f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
    // Any message from the app state appears under the button. A null message adds nothing.
    StatusLine(s, state.message)
}

@Composable
private fun CodeStep(
    s: ProtoScale, state: ExperienceAppState, loading: Boolean, code: TextFieldValue,
    onEvent: (Event) -> Unit, onCode: (TextFieldValue) -> Unit,
) {
    // The Box lets the close button sit in the top-end corner over the centred column.
    Box(Modifier.fillMaxWidth()) {
        // Closing only emits EditPhone. The screen goes back to the phone step only if the
        // receiver clears codeRequested.
        StarPressButton(onClick = { onEvent(Event.EditPhone) },
            modifier = Modifier.align(Alignment.TopEnd).size(s.square(140).coerceAtLeast(40.dp)),
            shape = RectangleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = StarPlanetTheme.muted),
            contentPadding = PaddingValues(0.dp)) { Text("✕", fontSize = s.text(84, 14), fontWeight = FontWeight.Bold) }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(s.y(60)))
            Text("请输入验证码", color = StarPlanetTheme.ink, fontSize = s.text(130, 18), fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(s.y(56)))
            // The confirmation shows state.phone, the number the app holds, not the local field
            // value.
            Text("验证码已发送至+86 ${state.phone}", color = StarPlanetTheme.muted, fontSize = s.text(70, 12))
            Spacer(Modifier.height(s.y(90)))
            CodeCells(s, loading, code, onEvent) { onCode(it) }
            Spacer(Modifier.height(s.y(90)))
            // Resend is allowed only after the cooldown reaches 0 and while nothing is loading.
            // The label shows the seconds left, so a cooldown of 42 reads 重新获取（42）.
            val canResend = state.cooldownSeconds == 0 && !loading
            StarPressButton(
                { if (canResend) onEvent(Event.RequestCode) },
                shape = RectangleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = if (canResend) StarPlanetTheme.tasksDeep else StarPlanetTheme.muted),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    if (state.cooldownSeconds > 0) "重新获取（${state.cooldownSeconds}）" else "重新获取",
                    fontSize = s.text(70, 12), fontWeight = FontWeight.Bold,
                )
            }
            // While verifying, a fixed progress text replaces state.message.
            StatusLine(s, if (state.authState == AuthState.Verifying) "正在登录…" else state.message)
        }
    }
}

@Composable
private fun CodeCells(s: ProtoScale, loading: Boolean, code: TextFieldValue, onEvent: (Event) -> Unit, onCode: (TextFieldValue) -> Unit) {
    // The cell row is at least 50dp tall, and the invisible input fills the same box.
    Box(Modifier.fillMaxWidth().height(s.y(250).coerceAtLeast(50.dp))) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(s.x(30), Alignment.CenterHorizontally)) {
            // The count of six matches the digitsOnly(6) cap on the overlaid field.
            repeat(6) { i ->
                val ch = code.text.getOrNull(i)?.toString() ?: ""
                // The highlighted cell is the next one to fill, capped at the last cell. Length 0
                // highlights cell 0, length 3 highlights cell 3, and length 6 stays on cell 5.
                val active = i == minOf(code.text.length, 5)
                Box(
                    Modifier.width(s.x(210)).fillMaxSize()
                        .background(if (active) StarPlanetTheme.fieldRim else StarPlanetTheme.tasksDeep, s.blob(44, 44, 44, 44))
                        .padding(s.x(9).coerceAtLeast(2.dp)),
                ) {
                    Box(Modifier.fillMaxSize().background(StarPlanetTheme.surface, s.blob(40, 40, 40, 40)), contentAlignment = Alignment.Center) {
                        Text(ch, color = StarPlanetTheme.ink, fontSize = s.text(110, 16), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // Invisible input laid over the cells; it receives the typed digits.
        StarPlanetField(s, code, { candidate ->
            val filtered = candidate.digitsOnly(6)
            // CodeChanged is sent before VerifyCode, so the receiver already holds the full code
            // when verification is requested.
            onCode(filtered); onEvent(Event.CodeChanged(filtered.text))
            // Verification starts by itself once six digits are present and nothing is loading. No
            // submit button is needed.
            if (filtered.text.length == 6 && !loading) onEvent(Event.VerifyCode)
        }, "", Modifier.fillMaxSize(), color = Color.Transparent, rimColor = Color.Transparent,
            textAlign = TextAlign.Center, keyboardType = KeyboardType.Number, enabled = !loading)
    }
}

@Composable
private fun ConsentRow(s: ProtoScale, agreed: Boolean, onAgreed: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The toggle flips the current value passed in. It holds no state of its own.
        StarPressButton(
            { onAgreed(!agreed) },
            Modifier.size(s.square(96).coerceAtLeast(28.dp)),
            shape = s.pill(),
            colors = ButtonDefaults.buttonColors(containerColor = if (agreed) StarPlanetTheme.tasksDeep else StarPlanetTheme.muteFill, contentColor = Color.White),
            contentPadding = PaddingValues(0.dp),
        ) { if (agreed) Text("✓", fontSize = s.text(70, 12), fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(s.x(36)))
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("我已同意", color = StarPlanetTheme.muted, fontSize = s.text(74, 13))
                PolicyLink(s, "《用户服务协议》") {
                    // The URL is API_ORIGIN plus /terms, passed through requirePolicyUrl before
                    // ExternalLinks opens it. The privacy link below does the same with /privacy.
                    ExternalLinks.open(ProductionContract.requirePolicyUrl("${ProductionContract.API_ORIGIN}/terms"))
                }
            }
            PolicyLink(s, "《隐私政策》") {
                ExternalLinks.open(ProductionContract.requirePolicyUrl("${ProductionContract.API_ORIGIN}/privacy"))
            }
        }
    }
}

@Composable
private fun StatusLine(s: ProtoScale, text: String?) {
    // With a null text the whole line, including its spacer, is skipped, so the layout does not
    // shift.
    if (text != null) {
        Spacer(Modifier.height(s.y(40)))
        Text(text, color = StarPlanetTheme.fieldRim, fontSize = s.text(62, 11), fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun RimField(s: ProtoScale, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // The outer box paints the rim colour and pads by at least 2dp. The inner surface box then
    // leaves a rim of that width. CodeCells builds its cells the same way.
    Box(
        modifier
            .background(StarPlanetTheme.tasksDeep, s.blob(56, 56, 56, 56))
            .padding(s.x(9).coerceAtLeast(2.dp)),
    ) {
        Box(Modifier.fillMaxSize().background(StarPlanetTheme.surface, s.blob(52, 52, 52, 52))) { content() }
    }
}

@Composable
private fun PolicyLink(s: ProtoScale, label: String, onClick: () -> Unit) {
    // A transparent rectangular button shows only the label, yet the whole row stays at least 24dp
    // tall as a tap target.
    StarPressButton(
        onClick,
        Modifier.height(s.y(130).coerceAtLeast(24.dp)),
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = StarPlanetTheme.tasksDeep),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            label,
            fontSize = s.text(74, 13),
            fontWeight = FontWeight.Bold,
        )
    }
}

// Keeps only digits (up to maxLength) and maps the selection onto the filtered text.
private fun TextFieldValue.digitsOnly(maxLength: Int): TextFieldValue {
    // Non-digits are dropped before truncation. For example, "13a8" with maxLength 11 becomes
    // "138".
    val digits = text.filter(Char::isDigit).take(maxLength)
    // Each selection end is mapped on its own, so a range selection keeps its span over the digits
    // it covered.
    return TextFieldValue(digits, TextRange(selection.start.digitOffset(text, digits), selection.end.digitOffset(text, digits)))
}

/**
 * The offset is first clamped into the raw text. Then the digits before it are counted, capped at
 * the truncated length. For "13a8" with the cursor at 4, there are 3 digits, so the cursor lands
 * at 3. For 12 digits with the cursor at 12 and maxLength 11, the cap gives 11.
 */
private fun Int.digitOffset(text: String, digits: String): Int =
    text.take(coerceIn(0, text.length)).count(Char::isDigit).coerceAtMost(digits.length)
