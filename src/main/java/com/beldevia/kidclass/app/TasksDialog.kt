/*
 * Builds and draws the weekly tasks overlay for one subject. tasksDialogPresentation turns
 * ExperienceAppState into a TasksDialogPresentation: it picks a loading, failure or ready branch,
 * numbers the task rows, and fills missing minute estimates from the media manifest through
 * taskLearningRoute and taskEstimatedMinutes. TasksDialog renders that presentation beside a
 * check-in calendar drawn from state.checkIn. All drawing is placed in design units that
 * ProtoScale converts, using the fixed coordinate tables at the top. User actions leave only as
 * Event values passed to onEvent, and changes come back as a new ExperienceAppState.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.beldevia.kidclass.production.ExperienceMediaType
import com.beldevia.kidclass.production.RemoteMediaManifest
import com.beldevia.kidclass.production.SUBJECT_SLUGS
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.material3.ButtonDefaults
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.RectangleShape
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.style.TextAlign
import com.tencent.kuikly.compose.ui.text.style.TextOverflow
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * One entry per calendar cell, indexed by day position, holding x, y, width and height in design
 * units for the day-number artwork drawn by TaskWeekPanel.
 */
private val DIGIT_BOUNDS = arrayOf(
    intArrayOf(578, 561, 100, 172), intArrayOf(871, 539, 121, 178), intArrayOf(1189, 514, 117, 184), intArrayOf(1471, 497, 125, 182),
    intArrayOf(601, 974, 107, 182), intArrayOf(887, 955, 138, 186), intArrayOf(1212, 930, 116, 200),
)
/**
 * Per-cell x, y, width and height of the invisible press target, indexed the same way as
 * DIGIT_BOUNDS.
 */
private val DAY_BOUNDS = arrayOf(
    intArrayOf(510, 475, 285, 405), intArrayOf(805, 455, 295, 405), intArrayOf(1100, 430, 305, 410), intArrayOf(1405, 410, 300, 410),
    intArrayOf(535, 890, 280, 410), intArrayOf(815, 870, 320, 410), intArrayOf(1135, 850, 305, 410),
)
/**
 * Per-cell x and y of the lock icon, used for every cell except the currently active one.
 */
private val LOCK_POSITIONS = arrayOf(
    intArrayOf(681, 765), intArrayOf(1005, 746), intArrayOf(1313, 730), intArrayOf(1584, 714),
    intArrayOf(721, 1189), intArrayOf(1030, 1172), intArrayOf(1338, 1154),
)
/**
 * Per-cell x and y of the larger lock drawn on the active cell instead of the LOCK_POSITIONS icon.
 */
private val CORNER_POSITIONS = arrayOf(
    intArrayOf(600, 731), intArrayOf(924, 712), intArrayOf(1232, 696), intArrayOf(1503, 680),
    intArrayOf(640, 1155), intArrayOf(949, 1138), intArrayOf(1257, 1120),
)
/**
 * Track and fill colours of the check-in progress bar in TaskProgressBar.
 */
private val TASK_TRACK = Color(0xFF5568CD)
private val TASK_FILL = Color(0xFFFFE861)

/**
 * Only tasks whose slug is the subject slug plus one of three fixed suffixes can be opened.
 * Unknown subjects and any other slug yield null, which leaves the row's button disabled.
 */
fun taskLearningRoute(subjectSlug: String, taskSlug: String): AppRoute? {
    if (subjectSlug !in SUBJECT_SLUGS) return null
    // The any-3 task opens the same Audio route as audio-1.
    return when (taskSlug) {
        "$subjectSlug-weekly-video-1" -> AppRoute.Video(subjectSlug)
        "$subjectSlug-weekly-audio-1", "$subjectSlug-weekly-any-3" -> AppRoute.Audio(subjectSlug)
        else -> null
    }
}

/**
 * Returns null when no positive duration remains or the target is not positive, so zero or
 * negative durations never pull the average down.
 */
fun taskEstimatedMinutes(durations: List<Int>, targetValue: Int): Int? {
    val validDurations = durations.filter { it > 0 }
    if (validDurations.isEmpty() || targetValue <= 0) return null
    // Average seconds per item times the target, rounded up to whole minutes.
    val divisor = validDurations.size * 60L
    val totalSeconds = validDurations.sumOf { it.toLong() }
    // Long arithmetic keeps the product from overflowing before the result is clamped to Int. For
    // example, durations [100] with target 1 give (100 + 59) / 60 = 2 minutes, while [90, 150, 0]
    // with target 3 give (720 + 119) / 120 = 6.
    return ((totalSeconds * targetValue + divisor - 1L) / divisor).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/**
 * Estimates exist only for slugs that taskLearningRoute accepts. Other tasks get null, and their
 * rows show no minutes text.
 */
private fun taskDurationEstimate(subject: String, slug: String, target: Int): Int? {
    taskLearningRoute(subject, slug) ?: return null
    // A null type means the any-3 task, and it is estimated from every manifest entry of the
    // subject regardless of media type.
    val type = when (slug) {
        "$subject-weekly-audio-1" -> ExperienceMediaType.Audio
        "$subject-weekly-video-1" -> ExperienceMediaType.Video
        else -> null
    }
    val durations = RemoteMediaManifest.entries
        .filter { it.subjectSlug == subject && (type == null || it.mediaType == type) }
        .map { it.durationSeconds }
    return taskEstimatedMinutes(durations, target)
}

/**
 * Maps each dialog action to exactly one app event. Close goes back, Retry reloads the tasks.
 */
fun taskDialogEvent(action: TaskDialogAction): Event = when (action) {
    TaskDialogAction.Retry -> Event.RetryTasks
    TaskDialogAction.Close -> Event.Back
}

/**
 * Returns null whenever the overlay is not AppOverlay.Tasks, and TasksDialog then draws nothing.
 */
fun tasksDialogPresentation(state: ExperienceAppState): TasksDialogPresentation? {
    val overlay = state.overlay as? AppOverlay.Tasks ?: return null
    val catalog = state.home.content
    // singleOrNull gives null for zero or several matches. The title then falls back to the raw
    // slug, and validation receives a null id.
    val summary = catalog?.subjects?.singleOrNull { it.slug == overlay.subjectSlug }
    val subjectTitle = summary?.title ?: overlay.subjectSlug
    // Task content counts only when it belongs to the overlay's subject and passes
    // isValidTaskProjection. Otherwise it is treated as missing.
    val tasks = state.tasks.content
        ?.takeIf { it.subjectSlug == overlay.subjectSlug }
        ?.takeIf { it.isValidTaskProjection(summary?.id) }
    // Loading wins even if older content exists. Missing or invalid content is reported as
    // Failure, even when no failure was recorded.
    val branch = when {
        state.tasks.loading -> TaskDialogBranch.Loading
        state.tasks.failure != null || tasks == null -> TaskDialogBranch.Failure
        else -> TaskDialogBranch.Ready
    }
    // The Ready branch already implies non-null tasks. The explicit check lets tasks be used as
    // non-null below.
    if (branch == TaskDialogBranch.Ready && tasks != null) {
        val weekdays = listOf("一", "二", "三", "四", "五", "六", "日")
        // An item counts as completed if it has a completion time or its current value has reached
        // the target.
        val completed = tasks.items.count { it.completedAt != null || it.currentValue >= it.targetValue }
        val completedToday = tasks.todayCompletedCount
        // Rows are numbered from 1. A positive estimate from the content is preferred, and a zero,
        // negative or missing one falls back to the manifest estimate.
        val rows = tasks.items.mapIndexed { index, item ->
            TaskRowPresentation(index + 1, item.title, item.description.orEmpty(), item.currentValue, item.targetValue,
                item.rewardPoints, taskLearningRoute(tasks.subjectSlug, item.slug),
                item.estimatedMinutes?.takeIf { it > 0 } ?: taskDurationEstimate(tasks.subjectSlug, item.slug, item.targetValue))
        }
        // Day labels come from the fixed seven-entry weekday list by position, and a day is
        // flagged as today when its index equals todayIndex.
        val days = tasks.days.mapIndexed { index, day ->
            TaskDayPresentation(weekdays[index], day.completedCount, index == tasks.todayIndex)
        }
        return TasksDialogPresentation(subjectTitle, branch, completed, completedToday, rows, days, listOf(TaskDialogAction.Close))
    }
    // Only the Failure branch offers Retry. Loading and Ready offer just Close.
    val actions = if (branch == TaskDialogBranch.Failure) {
        listOf(TaskDialogAction.Retry, TaskDialogAction.Close)
    } else listOf(TaskDialogAction.Close)
    return TasksDialogPresentation(subjectTitle, branch, actions = actions)
}

/**
 * Draws the overlay from its presentation and keeps check-in data fresh while the overlay is
 * shown. The back button and the retry control both route through taskDialogEvent.
 */
@Composable
fun TasksDialog(state: ExperienceAppState, onEvent: (Event) -> Unit) {
    // The early return skips the effect below too, so no refreshes are sent while no tasks overlay
    // is active.
    val dialog = tasksDialogPresentation(state) ?: return
    // The Unit key starts the effect once per entry into composition. Its coroutine, including the
    // loop, is cancelled when the dialog leaves composition.
    LaunchedEffect(Unit) {
        // Refresh once on entry, then poll the check-in state every minute.
        onEvent(Event.RefreshLearningSummary)
        onEvent(Event.RefreshCheckIn)
        // The loop has no exit of its own and ends only through that cancellation.
        while (true) {
            delay(60_000)
            onEvent(Event.RefreshCheckIn)
        }
    }
    // The first child is a full-size transparent button with an empty click handler. It is
    // composed before the other content, so it only takes presses that the later elements do not
    // handle.
    StarPlanetSurface(StarPlanetTheme.panelFill, backgroundArt = StarPlanetArt.taskBackground) { scale ->
        StarPressButton(onClick = {}, modifier = Modifier.fillMaxSize(), shape = RectangleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp)) { Spacer(Modifier.fillMaxSize()) }
        // The calendar is drawn in every branch, because it reads state.checkIn rather than the
        // task presentation.
        TaskWeekPanel(scale = scale, state = state.checkIn, onEvent = onEvent)
        if (dialog.branch == TaskDialogBranch.Ready) TaskRowList(scale, dialog, onEvent)
        else Box(Modifier.offset(scale.x(1873), scale.y(550)).width(scale.x(1812)), contentAlignment = Alignment.TopStart) {
            if (dialog.branch == TaskDialogBranch.Loading) TaskStatus("正在读取本周任务…") else TaskFailure(onEvent)
        }
        // Closing sends Event.Back through taskDialogEvent.
        StarBackButton(scale, StarPlanetArt.back("chinese")) { onEvent(taskDialogEvent(TaskDialogAction.Close)) }
    }
    // The notice overlay appears whenever check-in state holds a notice, and it stays until the
    // dismiss event clears it.
    state.checkIn.notice?.let { notice -> MessageOverlay(notice, "签到成功") { onEvent(Event.DismissCheckInNotice) } }
}

/**
 * Draws one asynchronously loaded image at design coordinates. FillBounds stretches it to the
 * given box without keeping its aspect ratio.
 */
@Composable
private fun BoxScope.TaskArt(scale: ProtoScale, artwork: String, x: Int, y: Int, width: Int, height: Int, description: String? = null) {
    Image(rememberAsyncImagePainter(artwork), description, Modifier.offset(scale.x(x), scale.y(y)).width(scale.x(width)).height(scale.y(height)), contentScale = ContentScale.FillBounds)
}

/**
 * Each calendar cell is built from an invisible press target, its day artwork and a lock icon. The
 * cell's state depends only on its index compared with the completed-day count.
 */
@Composable
private fun BoxScope.TaskWeekPanel(scale: ProtoScale, state: CheckInFeatureState, onEvent: (Event) -> Unit) {
    TaskArt(scale, StarPlanetArt.taskBook, 236, 155, 1721, 1855)
    TaskArt(scale, StarPlanetArt.taskWeeklyTitle, 1019, 214, 511, 175, "每周任务")
    // Without content, signed is 0 and active is -1, so no cell is active, opened or done.
    val signed = state.content?.completedDays ?: 0
    // Active is today's cell. With completedDays 3 and signedToday true, active is 2, so cells 0
    // and 1 are opened and cells 0 to 2 are done. With signedToday false, active is 3, and cells 0
    // to 2 are both opened and done.
    val active = state.content?.let { if (it.signedToday) it.completedDays - 1 else it.completedDays } ?: -1
    // The loop index reads all four coordinate tables, each of which has seven entries.
    repeat(TasksDialogContract.REQUIRED_DAY_CELLS) { index ->
        val bounds = DAY_BOUNDS[index]
        val isActive = index == active
        val isOpened = index < active
        val isDone = index < signed
        val digit = DIGIT_BOUNDS[index]
        // The active cell is pressable when canSign is set. While an error is shown, every cell
        // becomes pressable, but only when nothing is loading or pending.
        val enabled = (isActive && state.canSign) || (state.error != null && !state.loading && state.pendingKey == null)
        // In the error state a press refreshes instead of submitting. The width and height are
        // raised to the minimum touch target when the scaled size is smaller.
        StarPressButton(onClick = { onEvent(if (state.error != null) Event.RefreshCheckIn else Event.SubmitCheckIn) },
            modifier = Modifier.offset(scale.x(bounds[0]), scale.y(bounds[1]))
                .width(scale.x(bounds[2]).coerceAtLeast(TasksDialogContract.MINIMUM_TOUCH_TARGET_DP.dp)).height(scale.y(bounds[3]).coerceAtLeast(TasksDialogContract.MINIMUM_TOUCH_TARGET_DP.dp)),
            enabled = enabled, shape = RectangleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, disabledContainerColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp)) { Spacer(Modifier.fillMaxSize()) }
        TaskArt(scale, StarPlanetArt.taskDay(index + 1, isActive), digit[0], digit[1], digit[2], digit[3],
            "第${index + 1}天，${if (isDone) "已签到" else if (isActive) "可签到" else "未解锁"}")
        val lockPosition = LOCK_POSITIONS[index]
        // The active cell gets the larger current-lock art at its corner position. Other cells
        // show an open lock (96 units wide) or a closed one (75 wide) at the lock position.
        if (isActive) {
            val corner = CORNER_POSITIONS[index]
            TaskArt(scale, StarPlanetArt.taskCurrentLock, corner[0], corner[1], 175, 150)
        } else TaskArt(scale, if (isOpened) StarPlanetArt.taskOpenLock else StarPlanetArt.taskClosedLock, lockPosition[0], lockPosition[1], if (isOpened) 96 else 75, 95)
    }
    // The streak art and its lock switch only when exactly seven days are completed.
    val completedWeek = state.content?.completedDays == 7
    TaskArt(scale, StarPlanetArt.taskStreak(completedWeek), 1466, 915, 183, 204, "连续七天")
    TaskArt(scale, if (completedWeek) StarPlanetArt.taskOpenLock else StarPlanetArt.taskClosedLock, 1609, 1138, if (completedWeek) 96 else 75, 95)
    TaskArt(scale, StarPlanetArt.taskBanner, 513, 1307, 1242, 394)
    TaskArt(scale, StarPlanetArt.taskProgress, 259, 1589, 1654, 421)
    TaskProgressBar(scale, state.content?.completedDays)
    // The error hint is only text. Retrying happens through the calendar cells, which are all
    // enabled in the error state.
    if (state.error != null) Text("签到暂时不可用，点日历重试", Modifier.offset(scale.x(450), scale.y(2040)), color = StarPlanetTheme.ink, fontSize = scale.text(54, 9), fontFamily = StarPlanetTheme.fontFamily)
}

/**
 * Shows completed days as a number out of 7 and as a filled bar.
 */
@Composable
private fun BoxScope.TaskProgressBar(scale: ProtoScale, completedDays: Int?) {
    // Values are clamped to 0..7, so 9 displays as 7 and fills the whole bar, and null counts as 0
    // for the bar.
    val completed = completedDays?.coerceIn(0, 7) ?: 0
    Box(Modifier.offset(scale.x(1350), scale.y(1640)).width(scale.x(350)).height(scale.y(145)), contentAlignment = Alignment.CenterEnd) {
        Row(verticalAlignment = Alignment.Bottom) {
            // A dash replaces the number only when completedDays is null. A stored 0 still shows
            // 0.
            Text(completedDays?.let { completed.toString() } ?: "—", fontSize = scale.text(126, 14), fontWeight = FontWeight.Bold, color = Color.White, fontFamily = StarPlanetTheme.fontFamily)
            Text("/7", fontSize = scale.text(96, 12), fontWeight = FontWeight.Bold, color = Color.White, fontFamily = StarPlanetTheme.fontFamily)
        }
    }
    Box(Modifier.offset(scale.x(440), scale.y(1856)).width(scale.x(1245)).height(scale.y(58).coerceAtLeast(6.dp)).background(TASK_TRACK, scale.pill())) {
        // The fill covers completed/7 of the track width, for example about 43 percent for 3 days.
        // Nothing is drawn at 0.
        if (completed > 0) Box(Modifier.fillMaxWidth(completed / 7f).fillMaxHeight().background(TASK_FILL, scale.pill()))
    }
}

/**
 * Places rows 572 design units apart, each 482 tall: row 0 at y 296, row 1 at 868.
 */
@Composable
private fun BoxScope.TaskRowList(scale: ProtoScale, dialog: TasksDialogPresentation, onEvent: (Event) -> Unit) {
    // Rows beyond REQUIRED_TASK_ROWS are dropped without being drawn.
    dialog.rows.take(TasksDialogContract.REQUIRED_TASK_ROWS).forEachIndexed { index, row ->
        Box(Modifier.offset(scale.x(1873), scale.y(296 + index * 572)).width(scale.x(1812)).height(scale.y(482)), contentAlignment = Alignment.TopStart) { TaskRow(scale, row, onEvent) }
    }
}

@Composable
private fun TaskRow(scale: ProtoScale, row: TaskRowPresentation, onEvent: (Event) -> Unit) {
    // Done here depends only on the values, not on completedAt, unlike the completed count in
    // tasksDialogPresentation.
    val done = row.currentValue >= row.targetValue
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Image(rememberAsyncImagePainter(StarPlanetArt.taskRow), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        Box(Modifier.offset(scale.x(160), scale.y(50)).width(scale.x(935)).height(scale.y(160)), contentAlignment = Alignment.CenterStart) {
            Text(row.title, fontSize = scale.text(76, 12), fontWeight = FontWeight.Bold, color = StarPlanetTheme.ink, fontFamily = StarPlanetTheme.fontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The minutes label appears only when an estimate exists.
        row.estimatedMinutes?.let { minutes -> Box(Modifier.offset(scale.x(1090), scale.y(50)).width(scale.x(300)).height(scale.y(160)), contentAlignment = Alignment.CenterEnd) { Text("约${minutes}分钟", fontSize = scale.text(64, 10), fontWeight = FontWeight.Bold, color = StarPlanetTheme.muted, fontFamily = StarPlanetTheme.fontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis) } }
        Box(Modifier.offset(scale.x(160), scale.y(260)).width(scale.x(1030)).height(scale.y(180)), contentAlignment = Alignment.CenterStart) {
            Text(row.description, fontSize = scale.text(64, 10), fontWeight = FontWeight.Bold, color = StarPlanetTheme.ink, fontFamily = StarPlanetTheme.fontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Image(rememberAsyncImagePainter(StarPlanetArt.taskRewardCoin), "奖励 ${row.rewardPoints} 大有币", Modifier.offset(scale.x(1200), scale.y(252)).size(scale.square(185)), contentScale = ContentScale.Fit)
        Box(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = scale.x(24)).width(scale.x(330)).fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            if (done) {
                Image(rememberAsyncImagePainter(StarPlanetArt.taskDone), "已完成", Modifier.size(scale.square(270)), contentScale = ContentScale.Fit)
            } else {
                // Rows without a learning route show a disabled button, so the task cannot be
                // opened from here.
                val enabled = row.learningRoute != null
                StarPressButton(
                    onClick = { row.learningRoute?.let { onEvent(Event.OpenRoute(it)) } },
                    modifier = Modifier.fillMaxSize(),
                    enabled = enabled,
                    shape = RectangleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        contentColor = StarPlanetTheme.ink,
                        disabledContainerColor = Color.Transparent,
                    ),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // The label switches to the in-progress text once currentValue is above zero.
                    Text(
                        if (row.currentValue > 0) "进行中\n···" else "未完成\n···",
                        fontSize = scale.text(80, 12),
                        fontWeight = FontWeight.Bold,
                        color = StarPlanetTheme.ink,
                        fontFamily = StarPlanetTheme.fontFamily,
                        textAlign = TextAlign.Center,
                        lineHeight = scale.text(110, 16),
                    )
                }
            }
        }
    }
}

/**
 * Plain status line shown while the tasks load.
 */
@Composable
private fun TaskStatus(text: String) = Text(text, Modifier.fillMaxWidth().padding(24.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = StarPlanetTheme.inkSoft)

/**
 * Failure message with a single retry button, whose height matches the minimum touch target.
 */
@Composable
private fun TaskFailure(onEvent: (Event) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("本周任务暂时不可用", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = StarPlanetTheme.ink)
        Spacer(Modifier.height(12.dp))
        // Retry becomes Event.RetryTasks through taskDialogEvent.
        StarPressButton(onClick = { onEvent(taskDialogEvent(TaskDialogAction.Retry)) }, modifier = Modifier.height(TasksDialogContract.MINIMUM_TOUCH_TARGET_DP.dp),
            colors = ButtonDefaults.buttonColors(containerColor = StarPlanetTheme.tasks, contentColor = Color.White)) {
            Text("重新读取", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
