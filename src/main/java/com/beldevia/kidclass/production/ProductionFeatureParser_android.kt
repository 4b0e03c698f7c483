/*
 * Checks JSON response bodies for weekly tasks, AI consent and answers, entitlements, redemptions,
 * profiles, feedback, learning progress, favorites and check-ins, and turns the ones that pass
 * into typed values. Each public parse function first turns the text into a JSONObject through
 * featureObject. It then pins the exact key set with featureExact and reads each field through a
 * typed helper that enforces type, length, format and range. After that it applies cross-field
 * rules, such as a cursor being present exactly when has_more is true, or a state agreeing with
 * its timestamp. The checks here report failures by throwing IllegalArgumentException, and list
 * parsers reject repeated identifiers through a set local to one call.
 */
package com.beldevia.kidclass.production

import java.net.URI
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Upper bound shared by the redemption receipt and the entitlements list; the receipt also
 * requires at least one item, while the list may be empty.
 */
private const val MAX_ENTITLEMENTS = 200
/**
 * Accepted media_type values for a favorite; parseFavoritesDocument maps only video_only to Video,
 * and both other values to Audio.
 */
private val FAVORITE_MEDIA_TYPES = setOf("audio_only", "video_only", "audio_video")
/**
 * Lowercase letters and digits in words joined by single hyphens: "ab-12" matches, while "ab--12",
 * "-ab" and "Ab" do not. It is applied to optional slugs after their null check.
 */
private val SLUG_SHAPE = Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$")
private val FEEDBACK_CATEGORY_VALUES = setOf("content", "playback", "account", "other")
private val FEEDBACK_STATUS_VALUES = setOf("submitted", "processing", "resolved", "closed")
/**
 * Four digits, then "-W", then two digits, for 15 characters in all, which is the fixed length
 * parseCurrentTasksDocument reads before matching this pattern.
 */
private val WEEK_KEY = Regex("^weekly:[0-9]{4}-W[0-9]{2}$")
/**
 * Checks only the digit layout; featureDate still parses the text, so a day that does not exist
 * fails there.
 */
private val DATE = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")
/**
 * Eight asterisks followed by four digits, 12 characters, the same length parseUserProfileDocument
 * demands before matching.
 */
private val PHONE_MASK = Regex("^\\*{8}[0-9]{4}$")
/**
 * The character class leaves out I, O, 0 and 1. There are two accepted forms: four such
 * characters, an optional hyphen and four asterisks (8 or 9 characters); or a 30-character form
 * with the same four-character head, an asterisk and asterisk groups separated by hyphens, ending
 * in two such characters.
 */
private val MASKED_REDEMPTION_HINT = Regex("^(?:[A-HJ-NP-Z2-9]{4}-?\\*{4}|[A-HJ-NP-Z2-9]{4}\\*-(?:\\*{5}-){3}\\*{4}[A-HJ-NP-Z2-9]{2})$")
private val REGION_CODE = Regex("^[0-9]{6}$")
/**
 * Starts with a lowercase letter or digit, then up to 63 letters, digits, dots or hyphens, so at
 * most 64 characters, the cap featureString applies to this field.
 */
private val REGION_DATASET_VERSION = Regex("^[a-z0-9][a-z0-9.-]{0,63}$")
/**
 * Same pattern as SLUG_SHAPE; featureSlug uses it for slugs that must be present.
 */
private val FEATURE_SLUG = Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$")
private val AGE_BANDS = setOf("age_3_5", "age_6_8", "age_9_12")
/**
 * Grade and age band values are read through featureNullableEnum, so JSON null is accepted
 * alongside these sets.
 */
private val GRADES = setOf("preschool_small", "preschool_middle", "preschool_large", "primary_1", "primary_2", "primary_3", "primary_4", "primary_5", "primary_6")

/**
 * The default for today is the current date in Asia/Shanghai, so the "current week" check follows
 * that zone and not the device zone. Passing a fixed day makes the result repeatable.
 */
fun parseCurrentTasksDocument(document: String, today: LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))): CurrentTasks {
    val root = featureObject(document)
    featureExact(root, "subject_id", "subject_slug", "timezone", "period_key", "week_starts_on", "week_ends_on", "items", "daily_summary")
    val subjectSlug = featureSlug(root, "subject_slug")
    require(subjectSlug in SUBJECT_SLUGS) { "task subject differs" }
    // 13 is the length of "Asia/Shanghai", so any other value fails either on length or on this
    // equality.
    require(featureString(root, "timezone", 13, 13) == "Asia/Shanghai") { "task timezone differs" }
    val periodKey = featureString(root, "period_key", 15, 15)
    require(WEEK_KEY.matches(periodKey)) { "task period differs" }
    val weekStart = featureDate(root, "week_starts_on")
    val weekEnd = featureDate(root, "week_ends_on")
    // The end must fall six days after the start, which gives a seven-day span; the next check
    // then ties that span to today.
    require(weekEnd == weekStart.plusDays(6)) { "task week differs" }
    // previousOrSame returns today itself on a Monday, and on a Sunday the Monday six days
    // earlier, so the served week must contain today.
    val expectedMonday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    require(weekStart == expectedMonday && weekEnd == expectedMonday.plusDays(6)) { "task week is not current in Asia/Shanghai" }
    val fields = WeekFields.ISO
    // Uses the ISO week-based year and not the calendar year, because early-January days can
    // belong to the last week of the previous year and late-December days to week 1 of the next.
    // padStart turns week 5 into "W05" so the key matches WEEK_KEY.
    val currentPeriod = "weekly:${today.get(fields.weekBasedYear())}-W${today.get(fields.weekOfWeekBasedYear()).toString().padStart(2, '0')}"
    require(periodKey == currentPeriod) { "task period is not current" }
    val itemValues = featureArray(root, "items")
    // Exactly three items, one for each EXPECTED_WEEKLY_TASKS entry, matched by position rather
    // than by slug lookup.
    require(itemValues.length() == 3) { "task item count differs" }
    val identifiers = mutableSetOf<String>()
    val slugs = mutableSetOf<String>()
    val items = (0 until 3).map { index ->
        val expected = EXPECTED_WEEKLY_TASKS[index]
        val item = featureObjectAt(itemValues, index)
        featureExact(item, "task_definition_id", "slug", "title", "description", "event_type", "period_type", "period_key", "target_value", "reward_points", "current_value", "completed_at")
        val identifier = featureUuid(item, "task_definition_id")
        require(identifiers.add(identifier)) { "task identifier is duplicated" }
        val slug = featureSlug(item, "slug")
        require(slugs.add(slug)) { "task slug is duplicated" }
        // For a subject slug s, the item at index 0 must carry "s-weekly-any-3", and the other two
        // use their own suffixes.
        require(slug == "$subjectSlug-${expected.suffix}") { "task definition differs" }
        require(featureString(item, "title", 1, 100) == expected.title) { "task title differs" }
        // The description may be null in shape, but the expected descriptions are non-null text,
        // so a null here fails the comparison.
        require(featureNullableString(item, "description", 1000) == expected.description) { "task description differs" }
        require(featureString(item, "event_type", 17, 17) == "episode_completed") { "task event differs" }
        require(featureString(item, "period_type", 6, 6) == "weekly") { "task period type differs" }
        require(featureString(item, "period_key", 1, 64) == periodKey) { "task period differs" }
        // Minimum and maximum are both the expected target, so any other target fails inside
        // featureInt; the same holds for reward_points below.
        val target = featureInt(item, "target_value", expected.target, expected.target)
        val current = featureInt(item, "current_value", 0)
        require(current <= target) { "task progress differs" }
        val completedAt = featureNullableTimestamp(item, "completed_at")
        // completed_at must be present exactly when the target is reached. With target 3, current
        // 3 needs a timestamp and current 2 needs null; since current never exceeds target, ">="
        // here means equal.
        require((completedAt != null) == (current >= target)) { "task completion differs" }
        // Title and description are taken from the expected table; after the checks above they
        // equal what the server sent.
        TaskItem(identifier, slug, expected.title, expected.description, current, target, featureInt(item, "reward_points", expected.reward, expected.reward), completedAt)
    }
    val summaryValues = featureArray(root, "daily_summary")
    // One entry per day of the week, from Monday to Sunday.
    require(summaryValues.length() == 7) { "task day count differs" }
    val summary = (0 until 7).map { index ->
        val item = featureObjectAt(summaryValues, index)
        featureExact(item, "date", "completed_count")
        val day = featureDate(item, "date")
        // Index 0 must be the week start and index 6 the week end, so days cannot be skipped,
        // repeated or reordered.
        require(day == weekStart.plusDays(index.toLong())) { "task day order differs" }
        TaskDay(day.toString(), featureInt(item, "completed_count", 0))
    }
    // The last argument counts the days since Monday: 0 on a Monday, 3 on a Thursday and 6 on a
    // Sunday.
    return CurrentTasks(featureUuid(root, "subject_id"), subjectSlug, periodKey, weekStart.toString(), weekEnd.toString(), items, summary, (today.toEpochDay() - weekStart.toEpochDay()).toInt())
}

fun parseAiConsentDocument(document: String): AiConsent {
    val root = featureObject(document)
    featureExact(root, "policy_version", "policy_url", "retention_days", "withdrawal_summary", "consent")
    val policyVersion = featureString(root, "policy_version", 1, 64)
    val policyURL = featureApiUrl(root, "policy_url")
    // Minimum and maximum are both 30, so featureInt already rejects any other value before this
    // require runs.
    require(featureInt(root, "retention_days", 30, 30) == 30) { "AI retention differs" }
    // Read only so that a missing, empty or overlong summary fails; the value is not returned.
    featureString(root, "withdrawal_summary", 1, 500)
    // featureExact has already ensured the key exists, so this only tells JSON null apart from any
    // other value.
    val hasConsent = root.opt("consent") != JSONObject.NULL
    if (hasConsent) {
        // A value that is neither JSON null nor an object, such as a string, fails here.
        val consent = root.opt("consent") as? JSONObject ?: throw IllegalArgumentException("AI consent differs")
        featureExact(consent, "id", "policy_version", "policy_url", "granted_at")
        featureUuid(consent, "id")
        // A stored consent for another policy version or URL fails the whole parse; it does not
        // yield hasConsent false.
        require(featureString(consent, "policy_version", 1, 64) == policyVersion) { "AI policy differs" }
        require(featureApiUrl(consent, "policy_url") == policyURL) { "AI policy URL differs" }
        featureTimestamp(consent, "granted_at")
    }
    // The returned flag records only whether a consent object was present.
    return AiConsent(policyVersion, policyURL, hasConsent)
}

fun parseAiAnswerDocument(document: String): AiAnswer {
    val root = featureObject(document)
    // Every key must be present even when its value is null, because featureExact compares key
    // sets.
    featureExact(root, "child_profile_id", "input_mode", "scene", "answer", "provider_version", "conversation_id", "synthetic", "persisted", "created_at", "expires_at", "replayed")
    featureUuid(root, "child_profile_id")
    requireAiInputState(root)
    featureString(root, "provider_version", 1, 64)
    val persisted = featureBoolean(root, "persisted")
    val synthetic = featureBoolean(root, "synthetic")
    val replayed = featureBoolean(root, "replayed")
    val conversationId = featureNullableUuid(root, "conversation_id")
    val createdAt = featureNullableTimestamp(root, "created_at")
    val expiresAt = featureNullableTimestamp(root, "expires_at")
    // Only two combinations pass. A persisted answer has a conversation id and both timestamps and
    // is not synthetic. A non-persisted answer is synthetic, has none of the three and is not
    // replayed. A persisted answer may be replayed or not.
    if (persisted) {
        require(!synthetic && conversationId != null && createdAt != null && expiresAt != null) { "AI persisted state differs" }
    } else {
        require(synthetic && conversationId == null && createdAt == null && expiresAt == null && !replayed) { "AI synthetic state differs" }
    }
    return AiAnswer(conversationId, featureString(root, "answer", 1, 8000), persisted, replayed)
}

fun parseAiConversationsDocument(document: String): List<AiConversation> {
    val root = featureObject(document)
    featureExact(root, "items", "has_more")
    // has_more must be a boolean, but it is not returned; callers get only the items list.
    featureBoolean(root, "has_more")
    val values = featureArray(root, "items")
    // From zero to 100 conversations; an empty list is valid.
    require(values.length() <= 100) { "AI conversation count differs" }
    val identifiers = mutableSetOf<String>()
    return (0 until values.length()).map { index ->
        val item = featureObjectAt(values, index)
        featureExact(item, "id", "child_profile_id", "input_mode", "scene", "provider_version", "created_at", "expires_at", "body_available")
        val identifier = featureUuid(item, "id")
        require(identifiers.add(identifier)) { "AI conversation is duplicated" }
        featureUuid(item, "child_profile_id")
        requireAiInputState(item)
        featureString(item, "provider_version", 1, 64)
        val createdAt = featureTimestamp(item, "created_at")
        val expiresAt = featureTimestamp(item, "expires_at")
        // Expiry must be strictly later than creation, so equal instants fail. Both strings
        // already parsed in featureTimestamp, so these parse calls cannot throw.
        require(OffsetDateTime.parse(expiresAt).isAfter(OffsetDateTime.parse(createdAt))) { "AI expiry differs" }
        AiConversation(identifier, createdAt, featureBoolean(item, "body_available"))
    }
}

fun parseRedeemReceiptDocument(document: String): RedeemReceipt {
    val root = featureObject(document)
    featureExact(root, "redemption_id", "redeem_code_id", "policy", "redeemed_at", "entitlements")
    val redemptionId = featureUuid(root, "redemption_id")
    featureUuid(root, "redeem_code_id")
    // The policy is checked against the three values but is not carried into the receipt.
    featureEnum(root, "policy", setOf("single_use", "multi_use_per_user", "all_series"))
    val redeemedAt = featureTimestamp(root, "redeemed_at")
    val values = featureArray(root, "entitlements")
    // A receipt must grant at least one entitlement and at most MAX_ENTITLEMENTS.
    require(values.length() in 1..MAX_ENTITLEMENTS) { "entitlement count differs" }
    val identifiers = mutableSetOf<String>()
    val series = mutableSetOf<String>()
    // The two sets are shared across every call of featureEntitlement, so duplicates are detected
    // across the whole array.
    val entitlements = (0 until values.length()).map { index -> featureEntitlement(featureObjectAt(values, index), identifiers, series) }
    return RedeemReceipt(redemptionId, redeemedAt, entitlements)
}

fun parseEntitlementsDocument(document: String): List<Entitlement> {
    val root = featureObject(document)
    featureExact(root, "items")
    val values = featureArray(root, "items")
    // Unlike the receipt, an empty list is accepted here.
    require(values.length() in 0..MAX_ENTITLEMENTS) { "entitlement count differs" }
    val identifiers = mutableSetOf<String>()
    val series = mutableSetOf<String>()
    return (0 until values.length()).map { index -> featureEntitlement(featureObjectAt(values, index), identifiers, series) }
}

/**
 * Adds to the caller's identifier and series sets, so calls for one array must share the same two
 * sets for the duplicate check to span it.
 */
private fun featureEntitlement(item: JSONObject, identifiers: MutableSet<String>, series: MutableSet<String>): Entitlement {
    featureExact(item, "id", "user_id", "series_id", "state", "grant_source", "granted_at", "revoked_at")
    val identifier = featureUuid(item, "id")
    val seriesId = featureUuid(item, "series_id")
    // A repeated id fails, and so does a second entitlement for a series already seen, even under
    // a different id.
    require(identifiers.add(identifier) && series.add(seriesId)) { "entitlement is duplicated" }
    featureUuid(item, "user_id")
    val state = featureEnum(item, "state", setOf("active", "revoked"))
    featureEnum(item, "grant_source", setOf("redemption", "admin"))
    featureTimestamp(item, "granted_at")
    val revokedAt = featureNullableTimestamp(item, "revoked_at")
    // revoked_at is non-null exactly when state is "revoked"; an active entitlement with a
    // revoked_at fails, and so does a revoked one without it.
    require((state == "revoked") == (revokedAt != null)) { "entitlement state differs" }
    return Entitlement(identifier, seriesId, state)
}

/**
 * Pins the full key set of the configuration document but checks and returns only
 * region_dataset_version; the values of the other keys are not inspected.
 */
fun parseRegionDatasetVersionDocument(document: String): String {
    val root = featureObject(document)
    featureExact(root, "product_name", "privacy_policy_url", "terms_of_service_url", "support", "company_about", "minimum_client_versions", "recommended_client_versions", "region_dataset_version", "feature_flags")
    val version = featureString(root, "region_dataset_version", 1, 64)
    // The string is first capped at 64 characters by featureString, and the pattern allows at most
    // 64, so both limits agree.
    require(REGION_DATASET_VERSION.matches(version)) { "region dataset version differs" }
    return version
}

fun parseLearningSummaryDocument(document: String): LearningSummary {
    // Validates the complete report, then returns only the summary counts.
    val root = featureObject(document)
    // The existing keys of this report are all checked for presence, including ones whose values
    // are read only for validation.
    featureExact(root, "as_of", "child", "active_entitlement_count", "learning", "points_balance", "current_tasks", "available_ai_body_count")
    featureTimestamp(root, "as_of")
    val child = featureObject(root, "child")
    featureExact(child, "id", "nickname", "age_band", "grade")
    featureUuid(child, "id")
    featureString(child, "nickname", 1, 64)
    featureNullableEnum(child, "age_band", AGE_BANDS)
    featureNullableEnum(child, "grade", GRADES)
    val learning = featureObject(root, "learning")
    featureExact(learning, "started_episodes", "completed_episodes", "learning_minutes", "last_activity_at")
    val started = featureInt(learning, "started_episodes", 0)
    val completed = featureInt(learning, "completed_episodes", 0)
    // Completed episodes may not exceed started ones; zero and zero passes.
    require(completed <= started) { "learning counts differ" }
    val minutes = featureInt(learning, "learning_minutes", 0)
    featureNullableTimestamp(learning, "last_activity_at")
    val tasks = featureArray(root, "current_tasks")
    require(tasks.length() <= 100) { "task count differs" }
    // Task entries need only the right key set; their values are not checked here, unlike in
    // parseCurrentTasksDocument.
    for (index in 0 until tasks.length()) {
        featureExact(featureObjectAt(tasks, index), "task_definition_id", "slug", "title", "description", "event_type", "period_type", "period_key", "target_value", "reward_points", "current_value", "completed_at")
    }
    // Must be a non-negative Int, but it is not part of the returned summary.
    featureInt(root, "available_ai_body_count", 0)
    return LearningSummary(featureInt(root, "points_balance", 0), started, completed, minutes, featureInt(root, "active_entitlement_count", 0))
}

fun parseUserProfileDocument(document: String, authoritativeRegionDatasetVersion: String): UserProfile {
    // The argument is checked before the document, so a malformed version fails even when the
    // document is valid. Values returned by parseRegionDatasetVersionDocument pass this same
    // pattern.
    require(REGION_DATASET_VERSION.matches(authoritativeRegionDatasetVersion)) { "region dataset version differs" }
    val root = featureObject(document)
    featureExact(root, "user_id", "status", "phone_masked", "created_at", "updated_at", "child")
    // 6 is the length of "active"; any other status fails.
    require(featureString(root, "status", 6, 6) == "active") { "profile status differs" }
    val maskedPhone = featureString(root, "phone_masked", 12, 12)
    require(PHONE_MASK.matches(maskedPhone)) { "profile phone differs" }
    featureTimestamp(root, "created_at")
    featureTimestamp(root, "updated_at")
    val child = featureObject(root, "child")
    // birthday is an optional key: when present it joins the expected set, so child objects with
    // or without it pass, but no other extra key does.
    featureExact(child, "id", "nickname", "age_band", "grade", "gender", "region", "created_at", "updated_at", *(if (child.has("birthday")) arrayOf("birthday") else emptyArray()))
    featureNullableEnum(child, "age_band", AGE_BANDS)
    val grade = featureNullableEnum(child, "grade", GRADES)
    val gender = featureNullableEnum(child, "gender", setOf("male", "female"))
    // The region is either JSON null, giving null province and city, or an object with exactly
    // three keys.
    val regionValue = child.opt("region")
    val province: String?
    val city: String?
    if (regionValue != JSONObject.NULL) {
        val region = regionValue as? JSONObject ?: throw IllegalArgumentException("profile region differs")
        featureExact(region, "province_code", "city_code", "dataset_version")
        province = featureRegionCode(region, "province_code")
        city = featureRegionCode(region, "city_code")
        // A region tagged with a different dataset version fails the whole parse; it is not
        // silently dropped.
        require(featureString(region, "dataset_version", 1, 64) == authoritativeRegionDatasetVersion) { "profile region dataset version differs" }
    } else {
        province = null
        city = null
    }
    // A missing birthday key and an explicit null both give null.
    val birthday = if (child.has("birthday")) featureNullableDate(child, "birthday") else null
    featureTimestamp(child, "created_at")
    featureTimestamp(child, "updated_at")
    // age_band is checked above but not carried into ChildProfile.
    return UserProfile(featureUuid(root, "user_id"), maskedPhone, ChildProfile(featureUuid(child, "id"), featureString(child, "nickname", 1, 64), grade, gender, birthday, province, city), authoritativeRegionDatasetVersion)
}

fun parseRedemptionPageDocument(document: String): RedemptionPage {
    val root = featureObject(document)
    featureExact(root, "items", "limit", "has_more", "next_cursor")
    // The page declares its own limit in 1..50, and the item count may not exceed it; a limit of
    // 10 with 11 items fails.
    val limit = featureInt(root, "limit", 1, 50)
    val values = featureArray(root, "items")
    require(values.length() <= limit) { "redemption page size differs" }
    val hasMore = featureBoolean(root, "has_more")
    val nextCursor = featureNullableString(root, "next_cursor", 2048)
    // The cursor exists exactly when has_more is true; the last page must send has_more false with
    // a null cursor.
    require(hasMore == (nextCursor != null)) { "redemption cursor differs" }
    val identifiers = mutableSetOf<String>()
    val items = (0 until values.length()).map { index ->
        val item = featureObjectAt(values, index)
        featureExact(item, "id", "masked_hint", "package_label", "targets", "redeemed_at", "status")
        val identifier = featureUuid(item, "id")
        require(identifiers.add(identifier)) { "redemption is duplicated" }
        // 9 is the length of "completed"; any other status fails.
        require(featureString(item, "status", 9, 9) == "completed") { "redemption status differs" }
        val targetValues = featureArray(item, "targets")
        // Each item names 1 to 20 series, unique within that item; the same series may appear
        // again in a different item.
        require(targetValues.length() in 1..20) { "redemption targets differ" }
        val targetIdentifiers = mutableSetOf<String>()
        val targets = (0 until targetValues.length()).map { targetIndex ->
            val target = featureObjectAt(targetValues, targetIndex)
            featureExact(target, "series_id", "slug", "title")
            require(targetIdentifiers.add(featureUuid(target, "series_id"))) { "redemption target is duplicated" }
            featureSlug(target, "slug")
            featureString(target, "title", 1, 100)
        }
        // The minimum of 8 matches the shortest form MASKED_REDEMPTION_HINT accepts.
        val maskedHint = featureString(item, "masked_hint", 8, 64)
        require(MASKED_REDEMPTION_HINT.matches(maskedHint)) { "redemption masked hint differs" }
        RedemptionItem(
            identifier,
            maskedHint,
            featureNullableString(item, "package_label", 100),
            targets,
            featureTimestamp(item, "redeemed_at")
        )
    }
    return RedemptionPage(items, hasMore, nextCursor)
}

fun parseFeedbackReceiptDocument(document: String): FeedbackReceipt {
    val root = featureObject(document)
    featureExact(root, "id", "status", "created_at")
    val status = featureString(root, "status", 9, 9)
    // Only a freshly submitted receipt is accepted, even though the list parser allows other
    // statuses.
    require(status == "submitted") { "feedback status differs" }
    return FeedbackReceipt(featureUuid(root, "id"), status, featureTimestamp(root, "created_at"))
}

fun parseFeedbackListDocument(document: String): List<FeedbackItem> {
    val root = featureObject(document)
    featureExact(root, "items")
    val values = featureArray(root, "items")
    // From zero to 50 entries.
    require(values.length() in 0..50) { "feedback list size differs" }
    val identifiers = mutableSetOf<String>()
    return (0 until values.length()).map { index ->
        val item = featureObjectAt(values, index)
        featureExact(item, "id", "category", "body", "status", "created_at", "updated_at")
        val identifier = featureUuid(item, "id")
        require(identifiers.add(identifier)) { "feedback is duplicated" }
        FeedbackItem(
            identifier,
            featureEnum(item, "category", FEEDBACK_CATEGORY_VALUES),
            featureString(item, "body", 1, 1000),
            featureEnum(item, "status", FEEDBACK_STATUS_VALUES),
            featureTimestamp(item, "created_at"),
            featureTimestamp(item, "updated_at")
        )
    }
}

fun parseLearningProgressDocument(document: String): List<LearningProgressItem> {
    val root = featureObject(document)
    featureExact(root, "items", "limit", "has_more", "next_cursor")
    featureInt(root, "limit", 1, 100)
    // Same cursor rule as the redemption page. The declared limit is checked only for range, and
    // the item count is bounded separately at 100, not against it.
    require(featureBoolean(root, "has_more") == (featureNullableString(root, "next_cursor", 2048) != null)) { "learning progress cursor differs" }
    val values = featureArray(root, "items")
    require(values.length() in 0..100) { "learning progress count differs" }
    val identifiers = mutableSetOf<String>()
    return (0 until values.length()).map { index ->
        val item = featureObjectAt(values, index)
        featureExact(item, "episode_slug", "series_slug", "completed", "resume_position_ms", "max_position_ms", "updated_at")
        val slug = featureSlug(item, "episode_slug")
        // Duplicates are keyed by episode slug, so two entries with the same episode slug fail
        // even when their series slugs differ.
        require(identifiers.add(slug)) { "learning progress lesson is duplicated" }
        // The series slug may be null; when present it is capped at 80 characters and must match
        // SLUG_SHAPE.
        val seriesSlug = featureNullableString(item, "series_slug", 80)
        if (seriesSlug != null) {
            require(SLUG_SHAPE.matches(seriesSlug)) { "learning progress series differs" }
        }
        val resumeMs = featureInt(item, "resume_position_ms", 0)
        val maxMs = featureInt(item, "max_position_ms", 0)
        // The resume position may not pass the furthest position; both zero is valid.
        require(resumeMs <= maxMs) { "learning progress positions differ" }
        LearningProgressItem(
            slug,
            seriesSlug,
            featureBoolean(item, "completed"),
            resumeMs,
            maxMs,
            featureTimestamp(item, "updated_at")
        )
    }
}

fun parseFavoritesDocument(document: String): List<FavoriteItem> {
    val root = featureObject(document)
    featureExact(root, "items")
    val values = featureArray(root, "items")
    // From zero to 500 favorites.
    require(values.length() in 0..500) { "favorites size differs" }
    val identifiers = mutableSetOf<String>()
    return (0 until values.length()).map { index ->
        val item = featureObjectAt(values, index)
        featureExact(item, "child_profile_id", "episode_id", "created_at", "episode")
        featureUuid(item, "child_profile_id")
        val episodeId = featureUuid(item, "episode_id")
        // Duplicates are keyed by episode id only; child_profile_id is read for format but not
        // compared across items.
        require(identifiers.add(episodeId)) { "favorite is duplicated" }
        val episode = featureObject(item, "episode")
        featureExact(episode, "id", "slug", "title", "media_type", "duration_seconds", "series_slug", "series_title", "section_slug", "subject_slug", "available")
        // The nested episode must describe the same episode as the outer episode_id.
        require(featureUuid(episode, "id") == episodeId) { "favorite lesson differs" }
        // Anything other than video_only, including audio_video, becomes Audio.
        val mediaType = if (featureEnum(episode, "media_type", FAVORITE_MEDIA_TYPES) == "video_only") ExperienceMediaType.Video else ExperienceMediaType.Audio
        FavoriteItem(
            episodeId,
            featureSlug(episode, "slug"),
            featureString(episode, "title", 1, 200),
            mediaType,
            featureInt(episode, "duration_seconds", 0),
            featureNullableString(episode, "series_slug", 80)?.also { require(SLUG_SHAPE.matches(it)) { "favorite series differs" } },
            featureNullableString(episode, "series_title", 100),
            featureNullableString(episode, "section_slug", 80)?.also { require(SLUG_SHAPE.matches(it)) { "favorite section differs" } },
            featureNullableString(episode, "subject_slug", 80)?.also { require(SLUG_SHAPE.matches(it)) { "favorite subject differs" } },
            featureBoolean(episode, "available"),
            featureTimestamp(item, "created_at")
        )
    }
}

/**
 * A scene is present exactly when input_mode is "scene": text input must send scene as null, and
 * scene input must name one of the three scenes.
 */
private fun requireAiInputState(value: JSONObject) {
    val mode = featureEnum(value, "input_mode", setOf("scene", "text"))
    val scene = featureNullableEnum(value, "scene", setOf("why", "story", "animation"))
    require((mode == "scene") == (scene != null)) { "AI input state differs" }
}

fun parseCheckInDocument(document: String): CheckInStatus {
    val root = featureObject(document)
    featureExact(root, "timezone", "today", "cycle_started_on", "completed_days", "signed_today", "rewards", "points_balance", "awarded_points")
    // 13 is the length of "Asia/Shanghai", so another zone fails either on length or here.
    require(featureString(root, "timezone", 13, 13) == "Asia/Shanghai")
    val today = featureDate(root, "today")
    val cycleStart = featureDate(root, "cycle_started_on")
    // completed_days is limited to 0..7 and the rewards list has seven entries.
    val completedDays = featureInt(root, "completed_days", 0, 7)
    val signedToday = featureBoolean(root, "signed_today")
    val rewardValues = featureArray(root, "rewards")
    require(rewardValues.length() == 7)
    val rewards = (0 until 7).map { index ->
        val reward = rewardValues.opt(index)
        // Each reward must be held by org.json as an Int in 0..100000; fractions and values beyond
        // Int range fail.
        require(reward is Int && reward in 0..100000)
        reward
    }
    val pointsBalance = featureInt(root, "points_balance", 0)
    val awardedPoints = featureInt(root, "awarded_points", 0)
    val status = CheckInStatus(today.toString(), cycleStart.toString(), completedDays, signedToday, rewards, pointsBalance, awardedPoints)
    require(status.isValid())
    // When today is already signed it counts as one of the completed days.
    require(cycleStart == today.minusDays((if (signedToday) completedDays - 1 else completedDays).toLong()))
    return status
}

/**
 * The nesting check runs before JSONObject parses the text. Any exception from either step is
 * rethrown as one IllegalArgumentException, and a top-level array also fails here.
 */
private fun featureObject(document: String): JSONObject =
    try {
        requireBoundedJsonNesting(document)
        JSONObject(document)
    } catch (error: Exception) {
        throw IllegalArgumentException("feature JSON differs")
    }

// Requires the object to carry exactly the expected keys, no more and no fewer.
private fun featureExact(value: JSONObject, vararg expected: String) {
    // JSON null values still count as present keys, so nullable fields must be sent explicitly as
    // null to pass.
    val keys = mutableSetOf<String>()
    value.keys().forEach { keys.add(it) }
    // The comparison is set equality, so the order of the expected names does not matter.
    require(keys == expected.toSet()) { "feature properties differ" }
}

/**
 * A missing key and a JSON null both fail, because neither is a JSONObject.
 */
private fun featureObject(value: JSONObject, name: String): JSONObject =
    value.opt(name) as? JSONObject ?: throw IllegalArgumentException("feature object differs")

private fun featureObjectAt(values: JSONArray, index: Int): JSONObject =
    values.opt(index) as? JSONObject ?: throw IllegalArgumentException("feature array item differs")

private fun featureArray(value: JSONObject, name: String): JSONArray =
    value.opt(name) as? JSONArray ?: throw IllegalArgumentException("feature array differs")

private fun featureString(value: JSONObject, name: String, minimum: Int, maximum: Int): String {
    // No coercion happens: a number or boolean where text is expected fails.
    val text = value.opt(name) as? String ?: throw IllegalArgumentException("feature scalar differs")
    // trim strips characters up to and including the space, so leading or trailing spaces, tabs
    // and newlines fail. The length counts UTF-16 units.
    require(text.length in minimum..maximum && text == text.trim()) { "feature scalar differs" }
    return text
}

private fun featureNullableString(value: JSONObject, name: String, maximum: Int): String? {
    val raw = value.opt(name)
    // A missing key yields a Kotlin null from opt, not JSONObject.NULL, so it falls through to the
    // String check and fails.
    if (raw == JSONObject.NULL) return null
    if (raw !is String) throw IllegalArgumentException("feature scalar differs")
    // An empty string is rejected, so absence must be sent as null and not as "".
    require(raw.length in 1..maximum && raw == raw.trim()) { "feature scalar differs" }
    return raw
}

private fun featureInt(value: JSONObject, name: String, minimum: Int, maximum: Int = Int.MAX_VALUE): Int {
    val raw = value.opt(name)
    // Only values org.json stored as Int pass. The default maximum is Int.MAX_VALUE, so most
    // callers set only a floor.
    require(raw is Int && raw in minimum..maximum) { "feature integer differs" }
    return raw
}

private fun featureBoolean(value: JSONObject, name: String): Boolean =
    value.opt(name) as? Boolean ?: throw IllegalArgumentException("feature boolean differs")

private fun featureEnum(value: JSONObject, name: String, allowed: Set<String>): String {
    // The 64-character cap applies before the set lookup.
    val text = featureString(value, name, 1, 64)
    require(text in allowed) { "feature enum differs" }
    return text
}

private fun featureNullableEnum(value: JSONObject, name: String, allowed: Set<String>): String? =
    featureNullableString(value, name, 64)?.also { require(it in allowed) { "feature enum differs" } }

private fun featureNullableDate(value: JSONObject, name: String): String? =
    featureNullableString(value, name, 10)?.also {
        require(PROFILE_BIRTHDAY.matches(it)) { "feature date differs" }
        require(isCalendarDate(it)) { "feature date differs" }
    }

// Accepts only identifiers that round-trip unchanged through UUID parsing.
private fun featureUuid(value: JSONObject, name: String): String {
    val text = featureString(value, name, 36, 36)
    // UUID.toString emits lowercase hex in 8-4-4-4-12 groups, so uppercase hex fails the round
    // trip, and so does any shortened form that fromString would otherwise accept.
    require(runCatching { UUID.fromString(text).toString() }.getOrNull() == text) { "feature identifier differs" }
    return text
}

private fun featureNullableUuid(value: JSONObject, name: String): String? {
    val text = featureNullableString(value, name, 36) ?: return null
    // The nullable reader caps at 36 characters, so the exact length of 36 is required here as
    // well.
    require(text.length == 36 && runCatching { UUID.fromString(text).toString() }.getOrNull() == text) { "feature identifier differs" }
    return text
}

private fun featureDate(value: JSONObject, name: String): LocalDate {
    val text = featureString(value, name, 10, 10)
    // The pattern restricts the text to plain digit layout before parsing; LocalDate.parse then
    // rejects days that do not exist, such as the 30th of February.
    require(DATE.matches(text)) { "feature date differs" }
    return runCatching { LocalDate.parse(text) }.getOrElse { throw IllegalArgumentException("feature date differs") }
}

private fun featureTimestamp(value: JSONObject, name: String): String {
    // A whole-second UTC timestamp ending in "Z" is 20 characters long. OffsetDateTime.parse
    // requires an offset, so local-only times fail, and the original text is returned without
    // normalisation.
    val text = featureString(value, name, 20, 35)
    runCatching { OffsetDateTime.parse(text) }.getOrElse { throw IllegalArgumentException("feature timestamp differs") }
    return text
}

private fun featureNullableTimestamp(value: JSONObject, name: String): String? {
    val raw = value.opt(name)
    if (raw == JSONObject.NULL) return null
    // A non-string value, such as a number, fails here with the timestamp message, not in
    // featureString.
    if (raw !is String) throw IllegalArgumentException("feature timestamp differs")
    // The field is read again through featureTimestamp so that nullable timestamps get the same
    // length and parse checks.
    return featureTimestamp(value, name)
}

private fun featureSlug(value: JSONObject, name: String): String {
    // Slugs are capped at 80 characters before the pattern check.
    val text = featureString(value, name, 1, 80)
    require(FEATURE_SLUG.matches(text)) { "feature slug differs" }
    return text
}

private fun featureRegionCode(value: JSONObject, name: String): String {
    val text = featureString(value, name, 6, 6)
    // The length check already fixes six characters; the pattern additionally requires all of them
    // to be digits.
    require(REGION_CODE.matches(text)) { "profile region differs" }
    return text
}

private fun featureApiUrl(value: JSONObject, name: String): String {
    val text = featureString(value, name, 1, 2048)
    // URI construction may throw on malformed text, and runCatching turns that into null so the
    // require below fails.
    val uri = runCatching { URI(text) }.getOrNull()
    // Only the scheme, the host and the absence of user info are compared. Port, path and query
    // may differ from the API origin, and a relative URI fails because its scheme is null.
    require(uri != null && uri.scheme == "https" && uri.host == URI(ProductionContract.API_ORIGIN).host && uri.userInfo == null) { "AI policy URL differs" }
    return text
}

/**
 * The entry at index i is compared with items[i] in parseCurrentTasksDocument, so reordering this
 * list changes which server item must carry which slug suffix, title, description, target and
 * reward.
 */
private val EXPECTED_WEEKLY_TASKS = listOf(
    ExpectedWeeklyTask("weekly-any-3", "完成 3 集课程", "本周完成 3 集课程，完成后自动发放积分。", 3, 20),
    ExpectedWeeklyTask("weekly-audio-1", "完成 1 集音频", "本周完成 1 集音频，完成后自动发放积分。", 1, 10),
    ExpectedWeeklyTask("weekly-video-1", "完成 1 集视频", "本周完成 1 集视频，完成后自动发放积分。", 1, 10),
)
