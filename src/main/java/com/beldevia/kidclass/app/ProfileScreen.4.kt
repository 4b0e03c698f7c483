package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.RectangleShape

// Personal info page of the profile screen, with its region, grade and birthday pickers.
@Composable
private fun PersonalPage(
    scope: BoxScope,
    scale: ProtoScale,
    state: ExperienceAppState,
    dispatch: (Event) -> Unit
) {
    // With no content, show a message instead of the form. Retry is offered only after a failure,
    // not while loading.
    val content = state.profile.content ?: run {
        RightPageMessage(
            scope,
            scale,
            if (state.profile.loading) "正在读取资料" else "暂时无法读取资料",
            if (state.profile.failure != null) "重新加载" else null,
            { dispatch(Event.OpenRoute(AppRoute.Profile(ProfileTab.Personal))) }
        )
        return
    }
    val command = state.profileUpdate.command
    // Keyed on the loaded field and the pending command, so any change to either reseeds the field
    // and drops local edits. A command's value wins over the loaded one.
    val nicknameValue = remember(content.child.nickname, command) { mutableStateOf(command?.nickname ?: content.child.nickname) }
    val gradeValue = remember(content.child.grade, command) { mutableStateOf(command?.grade ?: content.child.grade) }
    val genderValue = remember(content.child.gender, command) { mutableStateOf(command?.gender ?: content.child.gender) }
    // Unlike the fields above, a pending command's null birthday becomes empty here rather than
    // falling back to the loaded value. The same holds for province and city.
    val birthdayValue = remember(content.child.birthday, command) { mutableStateOf(if (command != null) command.birthday.orEmpty() else content.child.birthday.orEmpty()) }
    val provinceValue = remember(content.child.provinceCode, command) { mutableStateOf(if (command != null) command.provinceCode.orEmpty() else content.child.provinceCode.orEmpty()) }
    val cityValue = remember(content.child.cityCode, command) { mutableStateOf(if (command != null) command.cityCode.orEmpty() else content.child.cityCode.orEmpty()) }
    val regionPicker = remember { mutableStateOf(false) }
    val birthdayPicker = remember { mutableStateOf(false) }
    val gradePicker = remember { mutableStateOf(false) }
    // Clipped so list rows scrolled past the fixed form area are not drawn outside it.
    val formGesture = with(scope) { Modifier.align(Alignment.TopStart) }.offset(scale.x(2102), scale.y(450)).width(scale.x(1191)).height(scale.y(1480)).clip(RectangleShape)
    LazyColumn(formGesture) {
        item {
            PersonalPageContent(scale, content, state, dispatch, genderValue, nicknameValue, birthdayValue, birthdayPicker, gradeValue, gradePicker, provinceValue, cityValue, regionPicker)
        }
    }
    // Pickers come after the list so they draw above it. Confirming stores the choice and closes;
    // dismissing closes without changing it.
    if (regionPicker.value) {
        RegionDrawer(
            scope,
            scale,
            provinceValue.value,
            cityValue.value,
            { province, city ->
                provinceValue.value = province
                cityValue.value = city
                regionPicker.value = false
            },
            { regionPicker.value = false }
        )
    }
    if (gradePicker.value) {
        GradePicker(
            scope,
            scale,
            gradeValue.value,
            {
                gradeValue.value = it
                gradePicker.value = false
            },
            { gradePicker.value = false }
        )
    }
    if (birthdayPicker.value) {
        BirthdayPicker(
            scope,
            scale,
            birthdayValue.value,
            {
                birthdayValue.value = it
                birthdayPicker.value = false
            },
            { birthdayPicker.value = false }
        )
    }
}
