package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beldevia.kidclass.production.UpdateProfile
import com.beldevia.kidclass.production.UserProfile
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PersonalPageItem(
    scale: ProtoScale,
    profile: UserProfile,
    state: ExperienceAppState,
    onEvent: (Event) -> Unit,
    gender: MutableState<String>,
    nickname: MutableState<String>,
    birthday: MutableState<String>,
    pickingBirthday: MutableState<Boolean>,
    grade: MutableState<String?>,
    pickingGrade: MutableState<Boolean>,
    province: MutableState<String>,
    city: MutableState<String>,
    pickingRegion: MutableState<Boolean>,
) {
        Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(scale.y(16)),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(scale.x(64)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // These stored values are submitted as gender unchanged. Tapping a pill
                        // only selects, so there is no way back to an unselected state.
                        GenderPill(
                            scale = scale,
                            label = "男 孩",
                            selected = gender.value == "male",
                            modifier = Modifier.weight(1f),
                        ) { gender.value = "male" }
                        GenderPill(
                            scale = scale,
                            label = "女 孩",
                            selected = gender.value == "female",
                            modifier = Modifier.weight(1f),
                        ) { gender.value = "female" }
                    }
                    FormRow(scale, "昵 称") { PersonalNicknameField(scale, nickname) }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(scale.x(64)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        CompactFormChoice(
                                scale = scale,
                                key = "生 日",
                                value = birthday.value.ifBlank { null },
                                placeholder = "请选择生日",
                                modifier = Modifier.weight(1f),
                                onClick = { pickingBirthday.value = true }
                            )
                        CompactFormChoice(
                                scale = scale,
                                key = "年 级",
                                value = grade.value?.gradeLabel(),
                                placeholder = "请选择年级",
                                modifier = Modifier.weight(1f),
                                onClick = { pickingGrade.value = true }
                            )
                    }
                    FormRow(scale, "地 区") { PersonalRegionField(scale, province, city, pickingRegion) }

                    // Rebuilt on every recomposition and compared with the stored failed command,
                    // so normalizing must stay stable. Blank birthday, province and city become
                    // null and the nickname is trimmed, so whitespace-only edits still count as an
                    // unchanged form.
                    val nextProfile =
                        UpdateProfile(
                            nickname = nickname.value.trim(),
                            grade = grade.value,
                            gender = gender.value,
                            birthday = birthday.value.ifBlank { null },
                            province = province.value.ifBlank { null },
                            city = city.value.ifBlank { null },
                            regionDatasetVersion = profile.regionDatasetVersion,
                        )
                    // Any pending operation disables the button, so a second submit cannot start
                    // while one is in flight.
                    val profileBusy = state.profileUpdate.pendingOperationId != null
                    StarPressButton(
                        onClick = {
                            // An unchanged form after a failed save retries the same command.
                            if (state.profileUpdate.failure != null && state.profileUpdate.command == nextProfile) {
                                onEvent(Event.RetryProfileUpdate)
                            } else {
                                onEvent(Event.SubmitProfile(nextProfile))
                            }
                        },
                        modifier =
                            Modifier
                                .align(Alignment.CenterHorizontally)
                                .width(scale.x(537))
                                .height((scale.x(537) / 3.5220125f).coerceAtLeast(44.dp)),
                        enabled = !profileBusy,
                        shape = RectangleShape,
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = Color.Transparent,
                                contentColor = Color.White,
                                disabledContainerColor = Color.Transparent,
                            ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        PersonalSubmitContent(profileBusy, state, scale)
                    }
                    Text(
                        text = if (state.profileUpdate.failure != null) "保存失败，编辑内容已保留" else state.message
                            ?: "信息仅用于为孩子推荐更合适的内容",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = if (state.profileUpdate.failure != null) Color(0xFF9B2C2C) else if (state.message == "个人信息已保存") Color(
                            0xFF2E7D32
                        ) else StarPlanetTheme.muted,
                        fontSize = scale.text(46, 9),
                        fontWeight = FontWeight.Bold,
                    )
                }
}
