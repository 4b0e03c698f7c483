// Stands in for the app's backend, which cannot be had: sign-in, accounts and every endpoint the
// app calls, with the rules a backend of this kind applies; all state is held in memory.
package com.beldevia.kidclass.server

import com.beldevia.kidclass.server.StandInCatalog.Companion.id
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.TreeSet
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

private val random = SecureRandom()
private const val TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._~-"
private val SHANGHAI = ZoneId.of("Asia/Shanghai")
private val PHONE = Regex("^\\+861[3-9][0-9]{9}$")
private val DEVICE = Regex("^[A-Za-z0-9_-]{1,96}$")
private val REGION_CODE = Regex("^[0-9]{6}$")
private val CODE_ALPHABET = ('A'..'Z').filter { it != 'I' && it != 'O' } + ('2'..'9')
private val GRADES = setOf("preschool_small", "preschool_middle", "preschool_large") + (1..6).map { "primary_$it" }
private const val OTP_SECONDS = 300L
private const val ACCESS_SECONDS = 900
private const val REDEMPTION_PAGE = 2
private const val PROVIDER = "stand-in-answers-1"

/** Random text from the token alphabet [A-Za-z0-9._~-]. */
fun randomToken(length: Int): String = String(CharArray(length) { TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)] })

private fun newId(): String = UUID.randomUUID().toString()

private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

private fun today(): LocalDate = LocalDate.now(SHANGHAI)

/** Timestamps go out in Asia/Shanghai with an explicit offset, e.g. 2026-08-12T18:00:00+08:00. */
private fun ts(at: Instant): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(at.atZone(SHANGHAI).toOffsetDateTime())

private fun instant(text: String): Instant = OffsetDateTime.parse(text).toInstant()

private fun invalid(message: String): Nothing = throw Failure(422, "VALIDATION_FAILED", message)

private class Challenge(val id: String, val code: String, val issuedAt: Instant) {
    var attempts = 0
}

private class Session(val id: String, val user: User, val device: String) {
    var access = ""
    var accessIssuedAt: Instant = Instant.EPOCH
    var refresh = ""
    val rotatedRefresh = HashSet<String>()
    var revoked = false
}

private class Progress(val episode: Episode) {
    var resume = 0
    var max = 0
    var completed = false
    var updatedAt: Instant = Instant.EPOCH
}

/** One playback session of the progress protocol: sequence, version and the acks it gave. */
private class Playback(val episode: Episode) {
    var sequence = 0
    var version = 0
    var completed = false
    val acks = HashMap<String, JSONObject>()
}

private class User(val id: String, val phone: String, nickname: String, val createdAt: Instant) {
    var updatedAt = createdAt
    val childId = newId()
    var nickname = nickname
    var grade: String? = null
    var gender: String? = null
    var birthday: String? = null
    var region: JSONObject? = null
    var childUpdatedAt = createdAt
    val entitlements = LinkedHashMap<String, JSONObject>()
    val redemptions = ArrayList<JSONObject>()
    val favorites = LinkedHashMap<String, Instant>()
    val checkIns = TreeSet<LocalDate>()
    var points = 0
    val progress = LinkedHashMap<String, Progress>()
    val completions = ArrayList<Pair<Episode, Instant>>()
    val playbacks = HashMap<String, Playback>()
    val feedback = ArrayList<JSONObject>()
    var consent: JSONObject? = null
    val conversations = ArrayList<JSONObject>()
    /** Idempotency-Key -> (request fingerprint, answer), per endpoint. */
    val replies = HashMap<String, Pair<String, JSONObject>>()
}

class StandInBackend(private val catalog: StandInCatalog, private val log: (String) -> Unit) {
    private val challenges = HashMap<String, Challenge>()
    private val lastCodes = HashMap<String, String>()
    private val users = HashMap<String, User>()
    private val sessions = ArrayList<Session>()
    private val codeUsers = HashMap<String, MutableSet<String>>()
    private val signingKey = ByteArray(32).also(random::nextBytes)
    private val events = ArrayList<JSONObject>()

    @Synchronized
    fun lastCode(phone: String): String? = lastCodes[phone]

    /** The client events received so far (crash and error records), oldest first. */
    @Synchronized
    fun clientEvents(): List<JSONObject> = events.toList()

    /** Ends every session of [phone], as signing out everywhere or blocking would. */
    @Synchronized
    fun revokeSessions(phone: String) = sessions.filter { it.user.phone == phone }.forEach { it.revoked = true }

    /** While set, every call answers 503, as the backend does while it is briefly down. */
    var down = false

    @Synchronized
    fun handle(call: Call): Reply {
        if (down) throw Failure(503, "SERVICE_UNAVAILABLE", "服务暂不可用")
        if (call.host in StandInCatalog.MEDIA_HOSTS) return media(call)
        if (call.host != StandInCatalog.API_HOST) throw Failure(421, "MISDIRECTED", "unknown host ${call.host}")
        val path = call.path
        val route = when {
            path.startsWith("/api/v1/catalog/series/") -> "/api/v1/catalog/series/*"
            path.startsWith("/api/v1/catalog/covers/") -> "/api/v1/catalog/covers/*"
            path.startsWith("/api/v1/favorites/") -> "/api/v1/favorites/*"
            else -> path
        }
        when ("${call.method} $route") {
            "HEAD /download/app-android-latest.apk" -> return apk()
            "GET /api/v1/client-config" -> return jsonReply(200, catalog.data.getJSONObject("client_config"))
            "GET /api/v1/catalog/covers/*" -> return cover(path.substringAfterLast('/'))
            "POST /api/v1/auth/otp/request" -> return requestOtp(call.json())
            "POST /api/v1/auth/otp/verify" -> return verifyOtp(call.json())
            "POST /api/v1/auth/refresh" -> return refresh(call.json())
            "POST /api/v1/auth/logout" -> return logout(call)
        }
        val user = authenticate(call)
        return when ("${call.method} $route") {
            "GET /api/v1/catalog/home" -> jsonReply(200, home())
            "GET /api/v1/catalog/series/*" -> jsonReply(200, catalog.seriesDetailJson(seriesOf(path.substringAfterLast('/'))))
            "GET /api/v1/me/tasks/current" -> jsonReply(200, tasks(user, call.query["subject_slug"]))
            "GET /api/v1/me/check-in" -> jsonReply(200, checkIn(user, 0))
            "POST /api/v1/me/check-in" -> signCheckIn(user, call.json())
            "GET /api/v1/ai/consent" -> jsonReply(200, aiConsent(user))
            "PUT /api/v1/ai/consent" -> grantAiConsent(user, call.json())
            "POST /api/v1/ai/questions" -> askAi(user, call)
            "GET /api/v1/ai/conversations" -> conversations(user, call)
            "POST /api/v1/redeem" -> redeem(user, call)
            "GET /api/v1/me/redemptions" -> redemptions(user, call.query["cursor"])
            "GET /api/v1/me" -> jsonReply(200, me(user))
            "PATCH /api/v1/me" -> updateMe(user, call.json())
            "GET /api/v1/me/profile-summary" -> jsonReply(200, profileSummary(user))
            "GET /api/v1/entitlements" -> jsonReply(200, obj("items" to array(user.entitlements.values)))
            "POST /api/v1/feedback" -> submitFeedback(user, call)
            "GET /api/v1/feedback" -> jsonReply(200, obj("items" to array(user.feedback.reversed().take(limit(call, 50)))))
            "GET /api/v1/me/learning-progress" -> learningProgress(user, call)
            "GET /api/v1/favorites" -> favorites(user, call)
            "PUT /api/v1/favorites/*" -> setFavorite(user, path.substringAfterLast('/'), call.json())
            "DELETE /api/v1/favorites/*" -> removeFavorite(user, path.substringAfterLast('/'), call)
            "POST /api/v1/media/playback-authorizations" -> authorizePlayback(user, call.json())
            "POST /api/v1/progress/events" -> progressEvent(user, call.json())
            "POST /api/v1/client-events" -> clientEvents(call.json())
            else -> throw Failure(404, "NOT_FOUND", "no ${call.method} $path")
        }
    }

    // ---- sign-in ----

    private fun requestOtp(body: JSONObject): Reply {
        val phone = body.optString("phone")
        if (!PHONE.matches(phone)) throw Failure(400, "PHONE_INVALID", "手机号格式不对")
        val earlier = challenges[phone]
        if (earlier != null && earlier.issuedAt.plusSeconds(60) > now()) {
            throw Failure(429, "OTP_RATE_LIMITED", "一分钟内只能获取一次验证码")
        }
        val challenge = Challenge(randomToken(32), "%06d".format(random.nextInt(1_000_000)), now())
        challenges[phone] = challenge
        lastCodes[phone] = challenge.code
        log("sign-in code for $phone: ${challenge.code} (challenge ${challenge.id}, valid $OTP_SECONDS s)")
        return jsonReply(202, obj("challenge_id" to challenge.id, "expires_in" to OTP_SECONDS.toInt()))
    }

    private fun verifyOtp(body: JSONObject): Reply {
        val phone = body.optString("phone")
        val device = body.optString("device_id")
        if (!PHONE.matches(phone) || body.optString("platform") != "app" || !DEVICE.matches(device)) {
            throw Failure(400, "VALIDATION_FAILED", "登录参数不对")
        }
        val challenge = challenges[phone]
        if (challenge == null || challenge.issuedAt.plusSeconds(OTP_SECONDS) < now() || challenge.code != body.optString("code")) {
            // Five wrong tries use up the challenge.
            if (challenge != null && ++challenge.attempts >= 5) challenges.remove(phone)
            throw Failure(400, "OTP_INVALID", "验证码不对或已过期")
        }
        challenges.remove(phone)
        val nickname = body.optString("nickname").trim().take(64).ifEmpty { "小朋友" }
        val user = users.getOrPut(phone) { User(newId(), phone, nickname, now()) }
        return tokens(Session(newId(), user, device).also(sessions::add))
    }

    private fun refresh(body: JSONObject): Reply {
        val token = body.optString("refresh_token")
        val session = sessions.firstOrNull { it.refresh == token || token in it.rotatedRefresh }
        if (session != null && token != session.refresh) {
            // A refresh token used after its rotation means it leaked: the whole session ends.
            session.revoked = true
            log("rotated refresh token presented again: session ${session.id} revoked")
        }
        if (session == null || session.revoked || token != session.refresh ||
            body.optString("device_id") != session.device || body.optString("platform") != "app"
        ) {
            throw Failure(401, "SESSION_REVOKED", "登录已失效，请重新登录")
        }
        return tokens(session)
    }

    private fun logout(call: Call): Reply {
        sessionOf(call).revoked = true
        return Reply(204)
    }

    /** Issues a new access and refresh token; the old ones stop working. */
    private fun tokens(session: Session): Reply {
        if (session.refresh.isNotEmpty()) session.rotatedRefresh += session.refresh
        session.access = randomToken(48)
        session.accessIssuedAt = now()
        session.refresh = randomToken(64)
        return jsonReply(
            200,
            obj(
                "access_token" to session.access, "refresh_token" to session.refresh, "token_type" to "Bearer",
                "expires_in" to ACCESS_SECONDS, "session_id" to session.id, "user_id" to session.user.id,
                "child_profile_id" to session.user.childId,
            ),
        )
    }

    private fun sessionOf(call: Call): Session {
        val header = call.header("Authorization").orEmpty()
        val token = header.removePrefix("Bearer ")
        return sessions.firstOrNull {
            header.startsWith("Bearer ") && !it.revoked && it.access == token &&
                it.accessIssuedAt.plusSeconds(ACCESS_SECONDS.toLong()) > now()
        } ?: throw Failure(401, "UNAUTHENTICATED", "登录已过期，请重新登录")
    }

    private fun authenticate(call: Call): User = sessionOf(call).user

    // ---- catalog ----

    private fun home(): JSONObject = obj(
        "subjects" to array(catalog.subjects.map(catalog::subjectJson)),
        "series" to array(catalog.series.sortedWith(compareBy({ it.sortOrder }, { it.slug })).map(catalog::seriesSummaryJson)),
        "placements" to array(emptyList()),
    )

    private fun seriesOf(slug: String): Series =
        catalog.seriesBySlug[slug] ?: throw Failure(404, "SERIES_NOT_FOUND", "没有这个系列")

    private fun cover(slug: String): Reply {
        val file = catalog.coverFile(slug) ?: throw Failure(404, "COVER_NOT_FOUND", "没有这个封面")
        return Reply(200, file.readBytes(), "image/png")
    }

    private fun apk(): Reply {
        val release = catalog.data.getJSONObject("client_release")
        val modified = Instant.parse(release.getString("last_modified")).atZone(ZoneOffset.UTC)
        return Reply(
            200,
            type = "application/vnd.android.package-archive",
            headers = mapOf(
                "Content-Length" to release.getLong("bytes").toString(),
                "Last-Modified" to DateTimeFormatter.RFC_1123_DATE_TIME.format(modified),
            ),
        )
    }

    private fun canPlay(user: User, episode: Episode): Boolean =
        episode.free || user.entitlements[episode.series.id]?.getString("state") == "active"

    // ---- media ----

    private fun sign(host: String, objectKey: String, expires: Long): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
        return mac.doFinal("$host\n/$objectKey\n$expires".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun authorizePlayback(user: User, body: JSONObject): Reply {
        val episode = catalog.episodeBySlug[body.optString("episode_slug")]
            ?: throw Failure(404, "EPISODE_NOT_FOUND", "没有这一集")
        if (!catalog.mediaFile(episode.objectKey).isFile) throw Failure(409, "MEDIA_NOT_READY", "这一集还没准备好")
        if (!canPlay(user, episode)) throw Failure(403, "ENTITLEMENT_REQUIRED", "兑换课程后才能播放")
        val expires = now().epochSecond + (episode.seconds + 600).coerceIn(900, 7200)
        val host = if (episode.series.kind == "audio") "media-bucket.object-storage.example" else "media.playback-cdn.example"
        val url = "https://$host/${episode.objectKey}?expires=$expires&signature=${sign(host, episode.objectKey, expires)}"
        return jsonReply(
            200,
            obj(
                "episode_slug" to episode.slug, "media_type" to episode.mediaType, "duration_seconds" to episode.seconds,
                "url" to url, "expires_at" to Instant.ofEpochSecond(expires).toString(),
            ),
        )
    }

    /** Signed media bytes; a Range header gets 206 with that part, or 416 when it cannot be met. */
    private fun media(call: Call): Reply {
        if (call.method != "GET" && call.method != "HEAD") throw Failure(405, "METHOD_NOT_ALLOWED", call.method)
        val key = call.path.removePrefix("/")
        catalog.episodes.firstOrNull { it.objectKey == key } ?: throw Failure(404, "OBJECT_NOT_FOUND", key)
        val expires = call.query["expires"]?.toLongOrNull()
        if (expires == null || call.query["signature"] != sign(call.host, key, expires)) {
            throw Failure(403, "SIGNATURE_INVALID", "签名不对")
        }
        if (expires < now().epochSecond) throw Failure(403, "URL_EXPIRED", "链接已过期")
        val bytes = catalog.mediaFile(key).readBytes()
        val type = catalog.mediaType(key)
        val range = call.header("Range") ?: return Reply(200, bytes, type, mapOf("Accept-Ranges" to "bytes"))
        val match = Regex("^bytes=([0-9]*)-([0-9]*)$").matchEntire(range.trim())
        val start = match?.groupValues?.get(1).orEmpty()
        val end = match?.groupValues?.get(2).orEmpty()
        val first = if (start.isEmpty()) bytes.size - (end.toIntOrNull() ?: 0) else start.toInt()
        val last = if (start.isEmpty() || end.isEmpty()) bytes.size - 1 else minOf(end.toInt(), bytes.size - 1)
        if (match == null || (start.isEmpty() && end.isEmpty()) || first < 0 || first > last) {
            return Reply(416, headers = mapOf("Content-Range" to "bytes */${bytes.size}"))
        }
        return Reply(
            206,
            bytes.copyOfRange(first, last + 1),
            type,
            mapOf("Content-Range" to "bytes $first-$last/${bytes.size}", "Accept-Ranges" to "bytes"),
        )
    }

    // ---- progress, tasks, learning ----

    private fun progressEvent(user: User, body: JSONObject): Reply {
        val eventId = body.optString("event_id")
        val playbackId = body.optString("playback_session_id")
        if (listOf(eventId, playbackId).any { runCatching { UUID.fromString(it) }.isFailure }) invalid("事件编号不对")
        if (body.optString("child_profile_id") != user.childId) throw Failure(403, "FORBIDDEN", "不是这个账号的孩子")
        val episode = catalog.episodeById[body.optString("episode_id")] ?: throw Failure(404, "EPISODE_NOT_FOUND", "没有这一集")
        val position = body.opt("position_ms") as? Int ?: invalid("播放位置不对")
        val type = body.optString("event_type")
        if (position !in 0..episode.seconds * 1000 || type !in setOf("heartbeat", "seek", "ended")) invalid("进度事件不对")
        val playback = user.playbacks.getOrPut(playbackId) { Playback(episode) }
        if (playback.episode !== episode) throw Failure(409, "PLAYBACK_SESSION_CONFLICT", "播放编号属于另一集")
        // A resent event gets the ack it got the first time.
        playback.acks[eventId]?.let { return jsonReply(200, it) }
        if (body.opt("sequence") != playback.sequence || body.opt("base_version") != playback.version) {
            throw Failure(409, "PROGRESS_OUT_OF_ORDER", "进度顺序不对")
        }
        val record = user.progress.getOrPut(episode.id) { Progress(episode) }
        record.max = maxOf(record.max, position)
        record.resume = if (type == "ended") 0 else position
        record.updatedAt = now()
        // An episode counts as completed when it ends or nine tenths have been played.
        if (!playback.completed && (type == "ended" || position >= episode.seconds * 900)) {
            playback.completed = true
            record.completed = true
            complete(user, episode)
        }
        playback.sequence += 1
        playback.version += 1
        val ack = obj("version" to playback.version, "resume_position_ms" to position, "completed" to playback.completed)
        playback.acks[eventId] = ack
        return jsonReply(200, ack)
    }

    /** Records an episode_completed event; tasks it completes pay their reward points. */
    private fun complete(user: User, episode: Episode) {
        val subject = episode.series.subject
        fun rewards() = taskItems(user, subject).filter { !it.isNull("completed_at") }.sumOf { it.getInt("reward_points") }
        val before = rewards()
        user.completions += episode to now()
        user.points += rewards() - before
    }

    private class TaskDefinition(val suffix: String, val title: String, val target: Int, val reward: Int, val kind: String?) {
        val description = "本周$title，完成后自动发放积分。"
    }

    private val taskDefinitions = listOf(
        TaskDefinition("weekly-any-3", "完成 3 集课程", 3, 20, null),
        TaskDefinition("weekly-audio-1", "完成 1 集音频", 1, 10, "audio"),
        TaskDefinition("weekly-video-1", "完成 1 集视频", 1, 10, "video"),
    )

    private fun monday(): LocalDate = today().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    private fun periodKey(): String = today().let {
        "weekly:%d-W%02d".format(it.get(WeekFields.ISO.weekBasedYear()), it.get(WeekFields.ISO.weekOfWeekBasedYear()))
    }

    /** This week's completions in [subject], one per episode, in the order they happened. */
    private fun weekCompletions(user: User, subject: Subject): List<Pair<Episode, Instant>> {
        val monday = monday()
        return user.completions.filter { (episode, at) ->
            val day = at.atZone(SHANGHAI).toLocalDate()
            episode.series.subject === subject && !day.isBefore(monday) && day.isBefore(monday.plusDays(7))
        }
    }

    private fun taskItems(user: User, subject: Subject): List<JSONObject> {
        val week = weekCompletions(user, subject)
        return taskDefinitions.map { task ->
            val hits = week.filter { task.kind == null || it.first.series.kind == task.kind }.distinctBy { it.first.id }
            val slug = "${subject.slug}-${task.suffix}"
            obj(
                "task_definition_id" to id("task", slug), "slug" to slug, "title" to task.title,
                "description" to task.description, "event_type" to "episode_completed", "period_type" to "weekly",
                "period_key" to periodKey(), "target_value" to task.target, "reward_points" to task.reward,
                "current_value" to minOf(hits.size, task.target), "completed_at" to hits.getOrNull(task.target - 1)?.second?.let(::ts),
            )
        }
    }

    private fun tasks(user: User, subjectSlug: String?): JSONObject {
        val subject = catalog.subjects.firstOrNull { it.slug == subjectSlug } ?: invalid("没有这个学科")
        val monday = monday()
        val week = weekCompletions(user, subject)
        return obj(
            "subject_id" to subject.id, "subject_slug" to subject.slug, "timezone" to "Asia/Shanghai",
            "period_key" to periodKey(), "week_starts_on" to monday.toString(), "week_ends_on" to monday.plusDays(6).toString(),
            "items" to array(taskItems(user, subject)),
            "daily_summary" to array((0L..6L).map { offset ->
                val day = monday.plusDays(offset)
                obj("date" to day.toString(), "completed_count" to week.filter { it.second.atZone(SHANGHAI).toLocalDate() == day }.distinctBy { it.first.id }.size)
            }),
        )
    }

    private fun learningProgress(user: User, call: Call): Reply {
        val limit = limit(call, 100)
        val items = user.progress.values.sortedByDescending { it.updatedAt }
        val page = page(items, call.query["cursor"], limit) { it.episode.slug }
        return jsonReply(
            200,
            obj(
                "items" to array(page.first.map {
                    obj(
                        "episode_slug" to it.episode.slug, "series_slug" to it.episode.series.slug, "completed" to it.completed,
                        "resume_position_ms" to it.resume, "max_position_ms" to it.max, "updated_at" to ts(it.updatedAt),
                    )
                }),
                "limit" to limit, "has_more" to (page.second != null), "next_cursor" to page.second,
            ),
        )
    }

    private fun profileSummary(user: User): JSONObject = obj(
        "as_of" to ts(now()),
        "child" to obj("id" to user.childId, "nickname" to user.nickname, "age_band" to ageBand(user), "grade" to user.grade),
        "active_entitlement_count" to user.entitlements.values.count { it.getString("state") == "active" },
        "learning" to obj(
            "started_episodes" to user.progress.size,
            "completed_episodes" to user.progress.values.count { it.completed },
            "learning_minutes" to user.progress.values.sumOf { it.max } / 60_000,
            "last_activity_at" to user.progress.values.maxOfOrNull { it.updatedAt }?.let(::ts),
        ),
        "points_balance" to user.points,
        "current_tasks" to array(catalog.subjects.flatMap { taskItems(user, it) }),
        "available_ai_body_count" to liveConversations(user).size,
    )

    // ---- check-in ----

    /** Completed days of the current seven-day cycle; a missed day starts a new cycle. */
    private fun checkIn(user: User, awarded: Int): JSONObject {
        val today = today()
        val signed = today in user.checkIns
        var streak = 0
        var day = if (signed) today else today.minusDays(1)
        while (day in user.checkIns) {
            streak += 1
            day = day.minusDays(1)
        }
        val completed = if (signed) (streak - 1) % 7 + 1 else streak % 7
        return obj(
            "timezone" to "Asia/Shanghai", "today" to today.toString(),
            "cycle_started_on" to today.minusDays((if (signed) completed - 1 else completed).toLong()).toString(),
            "completed_days" to completed, "signed_today" to signed, "rewards" to array(catalog.rewards),
            "points_balance" to user.points, "awarded_points" to awarded,
        )
    }

    private fun signCheckIn(user: User, body: JSONObject): Reply {
        val today = today()
        if (body.optString("expected_date") != today.toString()) {
            throw Failure(409, "CHECKIN_DATE_CHANGED", "日期已经变了，请重新读取")
        }
        // Signing twice on one day changes nothing and awards nothing.
        if (!user.checkIns.add(today)) return jsonReply(200, checkIn(user, 0))
        val reward = catalog.rewards[checkIn(user, 0).getInt("completed_days") - 1]
        user.points += reward
        return jsonReply(200, checkIn(user, reward))
    }

    // ---- profile ----

    private fun ageBand(user: User): String? {
        val birthday = user.birthday?.let(LocalDate::parse) ?: return null
        return when (ChronoUnit.YEARS.between(birthday, today())) {
            in 3..5 -> "age_3_5"
            in 6..8 -> "age_6_8"
            in 9..12 -> "age_9_12"
            else -> null
        }
    }

    private fun me(user: User): JSONObject = obj(
        "user_id" to user.id, "status" to "active", "phone_masked" to "********" + user.phone.takeLast(4),
        "created_at" to ts(user.createdAt), "updated_at" to ts(user.updatedAt),
        "child" to obj(
            "id" to user.childId, "nickname" to user.nickname, "age_band" to ageBand(user), "grade" to user.grade,
            "gender" to user.gender, "region" to user.region, "birthday" to user.birthday,
            "created_at" to ts(user.createdAt), "updated_at" to ts(user.childUpdatedAt),
        ),
    )

    private fun JSONObject.nullableText(name: String): String? =
        if (isNull(name)) null else opt(name) as? String ?: invalid("$name 不对")

    private fun updateMe(user: User, body: JSONObject): Reply {
        val child = body.optJSONObject("child") ?: invalid("缺少孩子资料")
        val nickname = child.nullableText("nickname")
        if (nickname == null || nickname.length !in 1..64 || nickname != nickname.trim()) invalid("昵称不对")
        val grade = child.nullableText("grade")?.also { if (it !in GRADES) invalid("年级不对") }
        val gender = child.nullableText("gender")?.also { if (it != "male" && it != "female") invalid("性别不对") }
        val birthday = child.nullableText("birthday")?.also {
            val date = runCatching { LocalDate.parse(it) }.getOrNull()
            if (date == null || date.isAfter(today()) || date.year < 1900) invalid("生日不对")
        }
        val region = if (child.isNull("region")) null else child.optJSONObject("region") ?: invalid("地区不对")
        if (region != null) {
            val province = region.optString("province_code")
            val city = region.optString("city_code")
            // A city code starts with its province's two digits.
            if (!REGION_CODE.matches(province) || !REGION_CODE.matches(city) || city.take(2) != province.take(2)) invalid("地区不对")
            if (region.optString("dataset_version") != catalog.data.getJSONObject("client_config").getString("region_dataset_version")) {
                throw Failure(409, "REGION_DATASET_CHANGED", "地区数据已更新，请重新选择")
            }
        }
        user.nickname = nickname
        user.grade = grade
        user.gender = gender
        user.birthday = birthday
        user.region = region?.let { obj("province_code" to it.getString("province_code"), "city_code" to it.getString("city_code"), "dataset_version" to it.getString("dataset_version")) }
        user.childUpdatedAt = now()
        user.updatedAt = user.childUpdatedAt
        return jsonReply(200, me(user))
    }

    // ---- redeem ----

    private fun idempotencyKey(call: Call): String =
        call.header("Idempotency-Key")?.takeIf { key -> key.length in 1..255 && key.all { it.code in 0x21..0x7e } }
            ?: throw Failure(400, "IDEMPOTENCY_KEY_REQUIRED", "缺少请求编号")

    /** The answer given before to the same key and request, or 409 when the key came with another request. */
    private fun replay(user: User, scope: String, key: String, fingerprint: String): JSONObject? {
        val (earlier, answer) = user.replies["$scope $key"] ?: return null
        if (earlier != fingerprint) throw Failure(409, "IDEMPOTENCY_KEY_REUSED", "请求编号已用于另一个请求")
        return answer
    }

    private fun redeem(user: User, call: Call): Reply {
        val key = idempotencyKey(call)
        val code = StandInCatalog.normalizeCode(call.json().optString("code").trim())
        replay(user, "redeem", key, code)?.let { return jsonReply(200, it) }
        if (code.isEmpty() || code.any { it !in CODE_ALPHABET }) throw Failure(422, "REDEEM_CODE_INVALID", "兑换码格式不对")
        val definition = catalog.codes.firstOrNull { it.code == code } ?: throw Failure(404, "REDEEM_CODE_NOT_FOUND", "兑换码不存在")
        val now = now()
        when {
            definition.disabled -> throw Failure(422, "REDEEM_CODE_DISABLED", "兑换码已停用")
            definition.validFrom?.toInstant()?.isAfter(now) == true -> throw Failure(422, "REDEEM_CODE_NOT_ACTIVE", "兑换码尚未生效")
            definition.validUntil?.toInstant()?.isBefore(now) == true -> throw Failure(422, "REDEEM_CODE_EXPIRED", "兑换码已过期")
        }
        val redeemedBy = codeUsers.getOrPut(definition.id) { HashSet() }
        if (user.id in redeemedBy || (definition.policy == "single_use" && redeemedBy.isNotEmpty())) {
            throw Failure(422, "REDEEM_CODE_USED", "兑换码已经用过了")
        }
        redeemedBy += user.id
        val granted = definition.series.map { series ->
            user.entitlements.getOrPut(series.id) {
                obj(
                    "id" to newId(), "user_id" to user.id, "series_id" to series.id, "state" to "active",
                    "grant_source" to "redemption", "granted_at" to ts(now), "revoked_at" to null,
                )
            }
        }
        val redemption = obj(
            "id" to newId(), "masked_hint" to definition.maskedHint, "package_label" to definition.label,
            "targets" to array(definition.series.map { obj("series_id" to it.id, "slug" to it.slug, "title" to it.title) }),
            "redeemed_at" to ts(now), "status" to "completed",
        )
        user.redemptions += redemption
        val receipt = obj(
            "redemption_id" to redemption.getString("id"), "redeem_code_id" to definition.id, "policy" to definition.policy,
            "redeemed_at" to ts(now), "entitlements" to array(granted),
        )
        user.replies["redeem $key"] = code to receipt
        log("redeemed ${definition.maskedHint} for ${user.phone}: ${definition.series.joinToString { it.slug }}")
        return jsonReply(200, receipt)
    }

    private fun redemptions(user: User, cursor: String?): Reply {
        val page = page(user.redemptions.reversed(), cursor, REDEMPTION_PAGE) { it.getString("id") }
        return jsonReply(
            200,
            obj("items" to array(page.first), "limit" to REDEMPTION_PAGE, "has_more" to (page.second != null), "next_cursor" to page.second),
        )
    }

    /** One page after [cursor] (the key of the last item of the page before) and the next cursor, if any. */
    private fun <T> page(items: List<T>, cursor: String?, limit: Int, key: (T) -> String): Pair<List<T>, String?> {
        val start = if (cursor == null) 0 else items.indexOfFirst { "after.${key(it)}" == cursor }
            .takeIf { it >= 0 }?.plus(1) ?: throw Failure(400, "CURSOR_INVALID", "翻页位置不对")
        val page = items.drop(start).take(limit)
        return page to if (start + limit < items.size) "after.${key(page.last())}" else null
    }

    private fun limit(call: Call, maximum: Int): Int =
        call.query["limit"]?.toIntOrNull()?.takeIf { it in 1..maximum } ?: invalid("limit 不对")

    // ---- feedback ----

    private fun submitFeedback(user: User, call: Call): Reply {
        val key = idempotencyKey(call)
        val body = call.json()
        val text = body.optString("body")
        val category = body.optString("category")
        if (category !in setOf("content", "playback", "account", "other") || text.length !in 1..1000 || text != text.trim() ||
            text.any { it.isISOControl() } || body.optString("client_version").length !in 1..64 || body.optString("platform") != "android"
        ) {
            invalid("反馈内容不对")
        }
        replay(user, "feedback", key, "$category\n$text")?.let { return jsonReply(201, it) }
        // At most three messages in ten minutes.
        if (user.feedback.count { instant(it.getString("created_at")) > now().minusSeconds(600) } >= 3) {
            throw Failure(429, "RATE_LIMITED", "反馈太频繁，请稍后再试")
        }
        val at = ts(now())
        val item = obj("id" to newId(), "category" to category, "body" to text, "status" to "submitted", "created_at" to at, "updated_at" to at)
        user.feedback += item
        val receipt = obj("id" to item.getString("id"), "status" to "submitted", "created_at" to at)
        user.replies["feedback $key"] = "$category\n$text" to receipt
        return jsonReply(201, receipt)
    }

    // ---- favorites ----

    private fun requireChild(user: User, childId: String?) {
        if (childId != user.childId) throw Failure(403, "FORBIDDEN", "不是这个账号的孩子")
    }

    private fun episodeOf(id: String): Episode = catalog.episodeById[id] ?: throw Failure(404, "EPISODE_NOT_FOUND", "没有这一集")

    private fun favorite(user: User, episode: Episode, at: Instant): JSONObject = obj(
        "child_profile_id" to user.childId, "episode_id" to episode.id, "created_at" to ts(at),
        "episode" to obj(
            "id" to episode.id, "slug" to episode.slug, "title" to episode.title, "media_type" to episode.mediaType,
            "duration_seconds" to episode.seconds, "series_slug" to episode.series.slug, "series_title" to episode.series.title,
            "section_slug" to episode.section.slug, "subject_slug" to episode.series.subject.slug, "available" to canPlay(user, episode),
        ),
    )

    private fun favorites(user: User, call: Call): Reply {
        requireChild(user, call.query["child_profile_id"])
        val items = user.favorites.entries.reversed().map { (id, at) -> favorite(user, episodeOf(id), at) }
        return jsonReply(200, obj("items" to array(items)))
    }

    private fun setFavorite(user: User, episodeId: String, body: JSONObject): Reply {
        requireChild(user, body.optString("child_profile_id"))
        val episode = episodeOf(episodeId)
        if (episode.id !in user.favorites && user.favorites.size >= 500) throw Failure(409, "FAVORITES_FULL", "收藏已满")
        val at = user.favorites.getOrPut(episode.id) { now() }
        return jsonReply(200, favorite(user, episode, at))
    }

    private fun removeFavorite(user: User, episodeId: String, call: Call): Reply {
        requireChild(user, call.query["child_profile_id"])
        user.favorites.remove(episodeOf(episodeId).id)
        return Reply(204)
    }

    // ---- AI ----

    private fun aiConsent(user: User): JSONObject {
        val policy = catalog.data.getJSONObject("ai_policy")
        return obj(
            "policy_version" to policy.getString("policy_version"), "policy_url" to policy.getString("policy_url"),
            "retention_days" to 30, "withdrawal_summary" to policy.getString("withdrawal_summary"), "consent" to user.consent,
        )
    }

    private fun requireAiEnabled() {
        if (!catalog.data.getJSONObject("client_config").getJSONObject("feature_flags").getBoolean("ai_enabled")) {
            throw Failure(403, "AI_DISABLED", "问答暂未开放")
        }
    }

    private fun grantAiConsent(user: User, body: JSONObject): Reply {
        requireAiEnabled()
        val policy = catalog.data.getJSONObject("ai_policy")
        if (body.opt("affirmed") != true) invalid("需要家长确认同意")
        if (body.optString("policy_version") != policy.getString("policy_version")) {
            throw Failure(409, "AI_POLICY_CHANGED", "隐私说明已更新，请重新阅读")
        }
        if (user.consent?.getString("policy_version") != policy.getString("policy_version")) {
            user.consent = obj(
                "id" to newId(), "policy_version" to policy.getString("policy_version"),
                "policy_url" to policy.getString("policy_url"), "granted_at" to ts(now()),
            )
        }
        return jsonReply(200, aiConsent(user))
    }

    private fun liveConversations(user: User): List<JSONObject> =
        user.conversations.filter { instant(it.getString("expires_at")) > now() }

    private fun askAi(user: User, call: Call): Reply {
        requireAiEnabled()
        val key = idempotencyKey(call)
        val body = call.json()
        requireChild(user, body.optString("child_profile_id"))
        val subject = catalog.subjects.firstOrNull { it.id == body.optString("subject_id") } ?: invalid("没有这个学科")
        val series = body.nullableText("series_id")?.let { id -> catalog.series.firstOrNull { it.id == id } ?: invalid("没有这个系列") }
        val episode = body.nullableText("episode_id")?.let { id -> catalog.episodeById[id] ?: invalid("没有这一集") }
        val scene = body.nullableText("scene")?.also { if (it !in setOf("why", "story", "animation")) invalid("场景不对") }
        val text = body.optString("text")
        if (text.length !in 1..2000 || text != text.trim() || text.any { it.isISOControl() }) invalid("问题内容不对")
        if (user.consent == null) throw Failure(403, "AI_CONSENT_REQUIRED", "需要家长先同意")
        val fingerprint = listOf(subject.id, series?.id, episode?.id, scene, text).joinToString("\n")
        replay(user, "ai", key, fingerprint)?.let { return jsonReply(200, JSONObject(it.toString()).put("replayed", true)) }
        val now = now()
        val conversation = obj(
            "id" to newId(), "child_profile_id" to user.childId, "input_mode" to if (scene == null) "text" else "scene",
            "scene" to scene, "provider_version" to PROVIDER, "created_at" to ts(now),
            "expires_at" to ts(now.plus(Duration.ofDays(30))), "body_available" to true,
        )
        user.conversations += conversation
        val answer = obj(
            "child_profile_id" to user.childId, "input_mode" to conversation.get("input_mode"), "scene" to scene,
            "answer" to answerFor(text, subject, series, episode), "provider_version" to PROVIDER,
            "conversation_id" to conversation.getString("id"), "synthetic" to false, "persisted" to true,
            "created_at" to conversation.getString("created_at"), "expires_at" to conversation.getString("expires_at"),
            "replayed" to false,
        )
        user.replies["ai $key"] = fingerprint to answer
        return jsonReply(200, answer)
    }

    /** The stand-in's answer service: an answer put together from the question and where it was asked. */
    private fun answerFor(text: String, subject: Subject, series: Series?, episode: Episode?): String {
        val topic = text.trimEnd('？', '?', '。', '！', '!').ifEmpty { text }
        val place = episode?.let { "《${it.title}》" } ?: series?.let { "《${it.title}》" } ?: subject.json.getString("title") + "课"
        return "你问：「$text」\n这是${place}里的好问题。我们一起想一想「$topic」：" +
            "先说说你已经知道什么，再找一个身边的例子试一试，最后请爸爸妈妈和你一起把答案讲一遍。"
    }

    private fun conversations(user: User, call: Call): Reply {
        requireChild(user, call.query["child_profile_id"])
        val items = liveConversations(user).reversed()
        return jsonReply(200, obj("items" to array(items.take(100)), "has_more" to (items.size > 100)))
    }

    // ---- client events ----

    private fun clientEvents(body: JSONObject): Reply {
        val values = body.optJSONArray("events") ?: invalid("缺少 events")
        val keys = setOf(
            "event_id", "kind", "platform", "client_version", "client_build", "device_model", "os_version", "screen",
            "exception_type", "message", "stack_excerpt", "occurred_at",
        )
        val items = values.objects()
        if (items.size !in 1..10 || items.any { it.keys().asSequence().toSet() != keys || it.optString("kind") !in setOf("crash", "error") || it.optString("platform") != "android" }) {
            invalid("事件内容不对")
        }
        items.filter { item -> events.none { it.getString("event_id") == item.getString("event_id") } }.forEach(events::add)
        return Reply(204)
    }
}
