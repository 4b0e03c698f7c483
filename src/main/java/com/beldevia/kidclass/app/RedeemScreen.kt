/*
 * Renders the redeem screen: a row of three tabs, a framed sheet that shows either the code-entry
 * pane or an empty activation pane, a mascot button that opens profile feedback, and a back
 * button. Only the selected tab index and the typed code are local Compose state; everything else
 * is read from state.redeem, and every user action leaves as an Event through onEvent. The third
 * tab is never selected and only navigates to the profile redemption list. redeemFailure turns a
 * failure kind and server code into a message plus a retryable flag, and the code pane uses that
 * flag to show either a retry button or the submit button.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldevia.kidclass.production.ApiFailureKind
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.style.TextAlign
import com.tencent.kuikly.compose.ui.unit.dp

private val REDEEM_ORANGE = Color(0xFFFF8533)
private val REDEEM_PRESSED = Color(0xFFCB5714)
private val REDEEM_TAB_IDLE = Color(0xFFFFD79B)
private val REDEEM_TAB_INK = Color(0xFF8F3D15)
private val REDEEM_SHEET = Color(0xFFFFFEFA)

@Composable
fun RedeemScreen(state: ExperienceAppState, onEvent: (Event) -> Unit) {
    // 0 shows the code pane and any other value shows the activation pane; RedeemTabRow only ever
    // sets 0 or 1.
    var selectedTab by remember { mutableStateOf(0) }
    // The typed code is cleared whenever a new redeem command or receipt arrives.
    var code by remember(state.redeem.command?.idempotencyKey, state.redeem.receipt?.redemptionId) { mutableStateOf("") }
    // The trailing lambda receives a ProtoScale, and every size and offset below goes through its
    // x, y, square, text or blob helpers.
    StarPlanetSurface(StarPlanetTheme.panelFill) { scale ->
        RedeemTabRow(scale, selectedTab, { selectedTab = it }, onEvent)
        // The panelRim background plus scale.square(26) padding leaves a rim of that width around
        // the inner REDEEM_SHEET box, so the sheet appears framed.
        Box(
            Modifier
                .align(Alignment.TopStart)
                .offset(x = scale.x(282), y = scale.y(358))
                .width(scale.x(3302))
                .height(scale.y(1600))
                .background(StarPlanetTheme.panelRim, scale.blob(90, 90, 90, 90))
                .padding(scale.square(26)),
        ) {
            Box(Modifier.fillMaxSize().background(REDEEM_SHEET, scale.blob(80, 80, 80, 80))) {
                if (selectedTab == 0) {
                    RedeemCodePane(scale, state, code, { code = it }, onEvent)
                } else {
                    RedeemActivationPane(scale)
                }
            }
        }
        // Offsets are negated because the mascot is aligned BottomEnd, which moves it up and left
        // from the corner.
        ServiceMascotButton(
            scale,
            Modifier
                .align(Alignment.BottomEnd)
                .offset(x = -scale.x(90), y = -scale.y(90)),
        ) { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Feedback))) }
        StarBackButton(scale, StarPlanetArt.backWarm) { onEvent(Event.Back) }
    }
}

@Composable
private fun BoxScope.RedeemTabRow(scale: ProtoScale, selectedTab: Int, onSelect: (Int) -> Unit, onEvent: (Event) -> Unit) {
    Row(
        Modifier.align(Alignment.TopStart).offset(x = scale.x(640), y = scale.y(150)),
        horizontalArrangement = Arrangement.spacedBy(scale.x(140)),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs at indexes 0 and 1 report their index through onSelect, which is what drives the
        // pane switch in RedeemScreen.
        RedeemTab(scale, "兑换课程", selectedTab == 0) { onSelect(0) }
        RedeemTab(scale, "激活课程", selectedTab == 1) { onSelect(1) }
        // Passes active = false and never calls onSelect, so the current tab stays selected while
        // this one only opens the redemptions route.
        RedeemTab(scale, "兑换记录", false) { onEvent(Event.OpenRoute(AppRoute.Profile(ProfileTab.Redemptions))) }
    }
}

@Composable
private fun RedeemTab(scale: ProtoScale, label: String, active: Boolean, onClick: () -> Unit) {
    // The active tab is 300 high instead of 270 and is lifted by 40 through graphicsLayer; that
    // translation is not part of layout, so it rises above the row without moving its neighbours.
    // coerceAtLeast keeps every tab at least 44.dp high.
    StarPressButton(
        onClick,
        Modifier.width(scale.x(560)).height(scale.y(if (active) 300 else 270).coerceAtLeast(44.dp)).graphicsLayer { translationY = if (active) -scale.y(40).toPx() else 0f },
        shape = scale.blob(60, 60, 0, 0),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (active) REDEEM_ORANGE else REDEEM_TAB_IDLE,
            contentColor = if (active) Color.White else REDEEM_TAB_INK,
        ),
        contentPadding = PaddingValues(bottom = scale.y(70)),
        containerColor = if (active) REDEEM_PRESSED else Color(0xFFFFB853),
    ) {
        Text(
            label,
            color = if (active) Color.White else REDEEM_TAB_INK,
            fontSize = scale.text(if (active) 72 else 62, minimumSp = 11),
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun BoxScope.RedeemCodePane(scale: ProtoScale, state: ExperienceAppState, code: String, onCodeChange: (String) -> Unit, onEvent: (Event) -> Unit) {
    Column(
        Modifier.align(Alignment.Center).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("兑换课程", color = StarPlanetTheme.ink, fontSize = scale.text(110, minimumSp = 15), fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(scale.y(120)))
        // The 44.dp floor applies here and to both buttons below, so they keep a usable height
        // even when scale.y(146) comes out smaller.
        Box(Modifier.width(scale.x(1420)).height(scale.y(146).coerceAtLeast(44.dp))) {
            OutlinedPill(scale, borderPx = 6) {
                // Disabled while confirming, so the code cannot be edited after it has been sent
                // and before the result arrives.
                StarPlanetField(
                    scale,
                    code,
                    onCodeChange,
                    "请输入兑换码",
                    Modifier.fillMaxSize(),
                    56,
                    10,
                    textAlign = TextAlign.Center,
                    enabled = !state.redeem.confirming,
                )
            }
        }
        Spacer(Modifier.height(scale.y(120)))
        // A retryable failure replaces the submit button with a retry. A non-retryable one shows
        // its message above the submit button, so another code can be sent.
        val failure = state.redeem.failure?.let { kind -> redeemFailure(kind, state.redeem.failureCode) }
        if (failure != null) {
            Text(failure.message, color = Color(0xFF9B2C2C), fontSize = scale.text(50, minimumSp = 9))
            Spacer(Modifier.height(scale.y(40)))
            if (failure.retryable) {
                StarPressButton(
                    { onEvent(Event.RetryRedeem) },
                    Modifier.width(scale.x(666)).height(scale.y(146).coerceAtLeast(44.dp)),
                    shape = scale.pill(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = REDEEM_ORANGE,
                        contentColor = Color.White,
                    ),
                    containerColor = REDEEM_PRESSED,
                ) {
                    Text("安全重试", color = Color.White, fontSize = scale.text(56, minimumSp = 10), fontWeight = FontWeight.Bold)
                }
            }
        }
        // This is the complement of the retryable branch above, so the pane shows exactly one of
        // the retry and submit buttons.
        if (failure == null || !failure.retryable) {
            // Whitespace-only input keeps the button disabled, but the untrimmed code is what goes
            // into SubmitRedeem.
            val enabled = code.trim().isNotEmpty() && !state.redeem.confirming
            StarPressButton(
                { onEvent(Event.SubmitRedeem(code)) },
                Modifier.width(scale.x(666)).height(scale.y(146).coerceAtLeast(44.dp)),
                enabled = enabled,
                shape = scale.pill(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = REDEEM_ORANGE,
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFFE4E4E8),
                    disabledContentColor = Color(0xFF777780),
                ),
                containerColor = REDEEM_PRESSED,
            ) {
                // The label switches while confirming, and its colour follows the same enabled
                // flag as the button.
                Text(
                    if (state.redeem.confirming) "正在确认…" else "确认激活",
                    color = if (enabled) Color.White else Color(0xFF777780),
                    fontSize = scale.text(66, minimumSp = 12),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Shown whenever a receipt exists, regardless of any failure; a new receipt id also resets
        // the remembered code, so the field clears.
        if (state.redeem.receipt != null) {
            Spacer(Modifier.height(scale.y(50)))
            Text("兑换成功", color = Color(0xFF438D5A), fontSize = scale.text(56, minimumSp = 10), fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun BoxScope.RedeemActivationPane(scale: ProtoScale) {
    Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The content description is null, so the image carries no accessible label.
        Image(rememberAsyncImagePainter(StarPlanetArt.redeemEmpty), null, Modifier.width(scale.x(600)).height(scale.y(520)), contentScale = ContentScale.Fit)
        Spacer(Modifier.height(scale.y(60)))
        Text("暂无待激活课程", color = StarPlanetTheme.muted, fontSize = scale.text(62, minimumSp = 10), fontWeight = FontWeight.Bold)
    }
}

/**
 * The server code is checked first, and any of the listed codes yields a non-retryable result
 * whatever the kind. A null or unlisted code falls through to a kind-based message marked
 * retryable. For example, "REDEEM_CODE_USED" with Conflict gives the used-code message with false,
 * while a null code with RateLimited gives the rate-limit message with true.
 */
fun redeemFailure(kind: ApiFailureKind, code: String?): RedeemFailure = when (code) {
    "REDEEM_CODE_INVALID", "REDEEM_CODE_NOT_FOUND" -> RedeemFailure("兑换码无效，请检查后重新输入", false)
    "REDEEM_CODE_EXPIRED" -> RedeemFailure("兑换码已过期", false)
    "REDEEM_CODE_USED" -> RedeemFailure("这个兑换码已经用过了", false)
    "REDEEM_CODE_DISABLED" -> RedeemFailure("兑换码已停用，请联系客服", false)
    "REDEEM_CODE_NOT_ACTIVE" -> RedeemFailure("兑换码尚未生效，请稍后再试", false)
    else -> RedeemFailure(redeemFailureMessage(kind), true)
}

/**
 * This when expression has no else, so it compiles only while it covers every ApiFailureKind.
 * Adding a kind means adding a message here, and that message will always be shown with a retry
 * button.
 */
private fun redeemFailureMessage(kind: ApiFailureKind): String = when (kind) {
    ApiFailureKind.AuthExpired -> "登录状态已过期"
    ApiFailureKind.RateLimited -> "操作较频繁，请稍后安全重试"
    ApiFailureKind.Unavailable -> "网络暂不可用，结果尚未确认"
    ApiFailureKind.InvalidResponse -> "结果尚未确认，请安全重试"
    ApiFailureKind.Conflict -> "兑换状态正在确认，请安全重试"
}
