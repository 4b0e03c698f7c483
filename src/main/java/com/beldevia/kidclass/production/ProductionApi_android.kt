/*
 * Builds the HttpRequest values the app sends to the production API, and checks the server's
 * config and catalog documents against built-in contracts. Each prepare* function validates a
 * command and returns null when a field breaks a rule. Otherwise it hands the command to the
 * matching build* function, which only encodes it or throws through require. Snapshot parsing
 * walks the config, then the home catalog, then each series detail, and throws at the first
 * mismatch. The remaining helpers map HTTP statuses to failure kinds, pull a backend error code
 * from a body, and read response bodies with a size limit.
 */
package com.beldevia.kidclass.production

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both key factories return UUID.randomUUID strings, which are lowercase, canonical, version 4 and
 * variant 2, so they pass the isCanonicalUuidV4 checks in the AI-question and feedback builders.
 */
fun newAiQuestionIdempotencyKey(): String = UUID.randomUUID().toString()

fun newFeedbackIdempotencyKey(): String = UUID.randomUUID().toString()

fun productionClientVersion(): String = "2.5.48"

/**
 * Reads digits at fixed positions 0–3, 5–6 and 8–9 and never checks the separators, so the caller
 * must pass at least ten characters in year-month-day layout; a shorter string makes substring
 * throw.
 */
internal fun isCalendarDate(value: String): Boolean {
    val year = value.substring(0, 4).toIntOrNull() ?: return false
    val month = value.substring(5, 7).toIntOrNull() ?: return false
    val day = value.substring(8, 10).toIntOrNull() ?: return false
    if (year !in 1900..9999 || month !in 1..12) return false
    // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
    val leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
    // The month picks its maximum from this table, so "2023-02-29" gets 28 and fails, while
    // "2024-02-29" gets 29 and passes.
    val maximumDay = intArrayOf(
        31,
        if (leap) 29 else 28,
        31,
        30,
        31,
        30,
        31,
        31,
        30,
        31,
        30,
        31,
    )[month - 1]
    return day in 1..maximumDay
}

/**
 * A null birthday means none was given and passes. The regex runs first, so isCalendarDate only
 * sees exactly ten characters with digits where it reads them.
 */
internal fun isProfileBirthday(value: String?): Boolean =
    value == null || (PROFILE_BIRTHDAY.matches(value) && isCalendarDate(value))

internal fun buildPlaybackAuthorizationRequest(
    accessToken: String,
    episodeSlug: String,
): HttpRequest {
    // An unknown slug throws IllegalArgumentException here rather than returning null.
    require(RemoteMediaManifest.bySlug.containsKey(episodeSlug)) { "playback episode identity differs" }
    val body = JSONObject()
        .put("episode_slug", episodeSlug)
        .toString()
        .encodeToByteArray()
    return HttpRequest(
        method = "POST",
        url = "${ProductionContract.API_ORIGIN}/api/v1/media/playback-authorizations",
        accessToken = accessToken,
        body = body,
    )
}

/**
 * Neither the code nor the key is checked here; the key goes out unchanged in the Idempotency-Key
 * header.
 */
internal fun buildRedeemRequest(accessToken: String, command: RedeemCode): HttpRequest {
    val body = JSONObject()
        .put("code", command.code)
        .toString()
        .encodeToByteArray()
    return HttpRequest(
        method = "POST",
        url = "${ProductionContract.API_ORIGIN}/api/v1/redeem",
        accessToken = accessToken,
        headers = mapOf("Idempotency-Key" to command.idempotencyKey),
        body = body,
    )
}

internal fun buildRedemptionsRequest(accessToken: String, cursor: String?): HttpRequest {
    // A null cursor gives an empty query, which asks for the first page. Otherwise the cursor is
    // form-encoded, so "a b+c" becomes "?cursor=a+b%2Bc".
    val query = cursor?.let {
        "?cursor=${URLEncoder.encode(it, StandardCharsets.UTF_8.name())}"
    }.orEmpty()
    return HttpRequest(
        method = "GET",
        url = "${ProductionContract.API_ORIGIN}/api/v1/me/redemptions$query",
        accessToken = accessToken,
    )
}

/**
 * Returns null for a cursor that is empty, longer than 2048 characters, padded with whitespace or
 * holding a control character. A null cursor is allowed.
 */
internal fun prepareRedemptionsRequest(
    accessToken: String,
    cursor: String?,
): HttpRequest? =
    if (cursor != null && (cursor.length !in 1..2048 || cursor != cursor.trim() || cursor.any { it.category == CharCategory.CONTROL }))
        null
    else buildRedemptionsRequest(accessToken, cursor)

internal fun buildProfileUpdateRequest(accessToken: String, command: UpdateProfile): HttpRequest {
    // The region object is built only when provinceCode is set, and JSON null is sent otherwise.
    // cityCode is not checked here; prepareProfileUpdateRequest ensures that both codes are set or
    // neither is.
    val region = command.provinceCode?.let {
        JSONObject()
            .put("province_code", it)
            .put("city_code", command.cityCode)
            .put("dataset_version", command.regionDatasetVersion)
    } ?: JSONObject.NULL
    // Nullable fields use JSONObject.NULL because org.json's put with a null value removes the
    // key. This way each child key is always sent, holding an explicit null.
    val body = JSONObject()
        .put(
            "child",
            JSONObject()
                .put("nickname", command.nickname)
                .put("grade", command.grade ?: JSONObject.NULL)
                .put("gender", command.gender ?: JSONObject.NULL)
                .put("birthday", command.birthday ?: JSONObject.NULL)
                .put("region", region),
        )
        .toString()
        .encodeToByteArray()
    return HttpRequest(
        method = "PATCH",
        url = "${ProductionContract.API_ORIGIN}/api/v1/me",
        accessToken = accessToken,
        body = body,
    )
}

/**
 * Returns null instead of throwing when any rule fails. For example, nickname " Ann" fails the
 * trim check and grade "primary_7" is not in the allowed set.
 */
internal fun prepareProfileUpdateRequest(
    accessToken: String,
    command: UpdateProfile,
    authoritativeRegionDatasetVersion: String,
): HttpRequest? {
    val regionParts = listOf(command.provinceCode, command.cityCode)
    // Valid when both codes are null or both are six digits. A city code without a province fails,
    // because provinceCode?.matches gives null, which is not true.
    val validRegion = regionParts.all { it == null } || (
        command.provinceCode?.matches(PROFILE_REGION_CODE) == true &&
            command.cityCode?.matches(PROFILE_REGION_CODE) == true
        )
    // Both checks must pass: the command's dataset version must equal the authoritative one, and
    // the authoritative value must be 1 to 64 characters long.
    if (
        command.nickname.length !in 1..64 ||
        command.nickname != command.nickname.trim() ||
        command.nickname.any { it.category == CharCategory.CONTROL } ||
        command.grade !in PROFILE_GRADES_WITH_NULL ||
        command.gender !in PROFILE_GENDERS_WITH_NULL ||
        !isProfileBirthday(command.birthday) ||
        !validRegion ||
        command.regionDatasetVersion != authoritativeRegionDatasetVersion ||
        authoritativeRegionDatasetVersion.length !in 1..64
    ) return null
    return buildProfileUpdateRequest(accessToken, command)
}

/**
 * Only the idempotency key is enforced, and it throws if wrong. The other fields are checked only
 * by prepareAiQuestionRequest, and scene is always sent as null.
 */
internal fun buildAiQuestionRequest(accessToken: String, command: AskAi): HttpRequest {
    require(isCanonicalUuidV4(command.idempotencyKey)) { "AI question idempotency key differs" }
    val body = JSONObject()
        .put("child_profile_id", command.childProfileId)
        .put("subject_id", command.subjectId)
        .put("series_id", command.seriesId ?: JSONObject.NULL)
        .put("episode_id", command.episodeId ?: JSONObject.NULL)
        .put("scene", JSONObject.NULL)
        .put("text", command.text)
        .toString()
        .encodeToByteArray()
    return HttpRequest(
        method = "POST",
        url = "${ProductionContract.API_ORIGIN}/api/v1/ai/questions",
        accessToken = accessToken,
        headers = mapOf("Idempotency-Key" to command.idempotencyKey),
        body = body,
    )
}

/**
 * Text must be 1 to 2000 characters, with no outer whitespace and no control characters. Series
 * and episode ids are checked only when present.
 */
internal fun prepareAiQuestionRequest(accessToken: String, command: AskAi): HttpRequest? {
    if (
        !isCanonicalUuidV4(command.idempotencyKey) ||
        !isCanonicalUuid(command.childProfileId) ||
        !isCanonicalUuid(command.subjectId) ||
        (command.seriesId != null && !isCanonicalUuid(command.seriesId)) ||
        (command.episodeId != null && !isCanonicalUuid(command.episodeId)) ||
        command.text.length !in 1..2000 ||
        command.text != command.text.trim() ||
        command.text.any { it.category == CharCategory.CONTROL }
    ) return null
    return buildAiQuestionRequest(accessToken, command)
}

internal fun buildFeedbackRequest(accessToken: String, command: SubmitFeedback): HttpRequest {
    // Throws on a key that is not canonical UUID v4. prepareFeedbackRequest returns null for the
    // same case.
    require(isCanonicalUuidV4(command.idempotencyKey)) { "feedback idempotency key differs" }
    val body = JSONObject()
        .put("category", command.category)
        .put("body", command.body)
        .put("client_version", command.clientVersion)
        .put("platform", command.platform)
        .toString()
        .encodeToByteArray()
    return HttpRequest(
        method = "POST",
        url = "${ProductionContract.API_ORIGIN}/api/v1/feedback",
        accessToken = accessToken,
        headers = mapOf("Idempotency-Key" to command.idempotencyKey),
        body = body,
    )
}

/**
 * The page size is fixed at FEEDBACK_LIST_LIMIT; no cursor is sent.
 */
internal fun buildFeedbackListRequest(accessToken: String): HttpRequest =
    HttpRequest(
        method = "GET",
        url = "${ProductionContract.API_ORIGIN}/api/v1/feedback?limit=$FEEDBACK_LIST_LIMIT",
        accessToken = accessToken,
    )

/**
 * The page size is fixed at LEARNING_PROGRESS_LIMIT.
 */
internal fun buildLearningProgressRequest(accessToken: String): HttpRequest =
    HttpRequest(
        method = "GET",
        url = "${ProductionContract.API_ORIGIN}/api/v1/me/learning-progress?limit=$LEARNING_PROGRESS_LIMIT",
        accessToken = accessToken,
    )

/**
 * Category must be one of four fixed values and platform must be exactly "android". Body and
 * client version get the usual length, trim and control-character checks, and any failure yields
 * null.
 */
internal fun prepareFeedbackRequest(accessToken: String, command: SubmitFeedback): HttpRequest? =
    if (
        !isCanonicalUuidV4(command.idempotencyKey) ||
        command.category !in setOf("content", "playback", "account", "other") ||
        command.body.length !in 1..1000 ||
        command.body != command.body.trim() ||
        command.body.any { it.category == CharCategory.CONTROL } ||
        command.clientVersion.length !in 1..64 ||
        command.clientVersion != command.clientVersion.trim() ||
        command.clientVersion.any { it.category == CharCategory.CONTROL } ||
        command.platform != "android"
    ) null else buildFeedbackRequest(accessToken, command)

/**
 * UUID.fromString accepts short forms, so the text must round-trip unchanged. "1-2-3-4-5" parses
 * to "00000001-0002-0003-0004-000000000005" and fails, and uppercase hex fails because toString is
 * lowercase. A parse error becomes false through runCatching.
 */
private fun isCanonicalUuid(value: String): Boolean =
    runCatching { UUID.fromString(value).toString() }.getOrNull() == value

private fun isCanonicalUuidV4(value: String): Boolean {
    val parsed = runCatching { UUID.fromString(value) }.getOrNull() ?: return false
    // On top of the round-trip, the UUID must be version 4 with variant 2; other versions fail
    // even when canonical.
    return parsed.toString() == value && parsed.version() == 4 && parsed.variant() == 2
}

internal fun buildAiConversationsRequest(
    accessToken: String,
    childProfileId: String,
): HttpRequest {
    // Applies the same round-trip rule as isCanonicalUuid, but throws instead of returning false.
    val parsed = runCatching { UUID.fromString(childProfileId).toString() }.getOrNull()
    require(parsed == childProfileId) { "child profile identifier differs" }
    // A canonical UUID has only hex digits and hyphens, so this encoding leaves it unchanged.
    val encoded = URLEncoder.encode(childProfileId, StandardCharsets.UTF_8.name())
    return HttpRequest(
        method = "GET",
        url = "${ProductionContract.API_ORIGIN}/api/v1/ai/conversations?child_profile_id=$encoded",
        accessToken = accessToken,
    )
}

/**
 * Returns null for an empty body or one over 8192 bytes. Otherwise it takes the first "code" match
 * anywhere in the text, so {"error":{"code":"RATE_LIMITED"}} gives "RATE_LIMITED". Lowercase codes
 * and codes shorter than three characters do not match.
 */
internal fun backendErrorCode(response: HttpResponse): String? {
    if (response.body.isEmpty() || response.body.size > 8192) return null
    val body = runCatching { response.body.decodeToString() }.getOrNull() ?: return null
    return Regex(""""code"\s*:\s*"([A-Z][A-Z0-9_]{2,63})"""")
        .find(body)
        ?.groupValues
        ?.get(1)
}

/**
 * Only 2xx maps to null (success). So 204 gives null, 503 gives Unavailable, and 404 or a 302
 * redirect gives InvalidResponse.
 */
internal fun mapProductionFailure(status: Int): ApiFailureKind? = when (status) {
    401 -> ApiFailureKind.AuthExpired
    409 -> ApiFailureKind.Conflict
    429 -> ApiFailureKind.RateLimited
    in 500..599 -> ApiFailureKind.Unavailable
    in 200..299 -> null
    else -> ApiFailureKind.InvalidResponse
}

/**
 * As an expression with no else, this when must cover every ApiFailureKind, so a new kind needs a
 * string here before the file compiles.
 */
internal fun productionFailureCategory(kind: ApiFailureKind): String = when (kind) {
    ApiFailureKind.AuthExpired -> "auth_expired"
    ApiFailureKind.Conflict -> "conflict"
    ApiFailureKind.RateLimited -> "rate_limited"
    ApiFailureKind.Unavailable -> "unavailable"
    ApiFailureKind.InvalidResponse -> "invalid_response"
}

/**
 * Every contract breach throws, so no partial snapshot is returned. Nesting depth is checked
 * before each document is parsed.
 */
internal fun parseProductionSnapshot(
    clientConfigDocument: String,
    catalogDocument: String,
    seriesDocuments: Map<String, String>,
): ProductionSnapshot {
    requireBoundedJsonNesting(clientConfigDocument)
    val config = JSONObject(clientConfigDocument)
    config.requireExactKeys(
        "product_name",
        "privacy_policy_url",
        "terms_of_service_url",
        "support",
        "company_about",
        "minimum_client_versions",
        "recommended_client_versions",
        "region_dataset_version",
        "feature_flags",
    )
    val productName = config.requireString("product_name", 1, 100)
    val privacyPolicyUrl =
        ProductionContract.requirePolicyUrl(config.requireString("privacy_policy_url", 1, 2048))
    val termsOfServiceUrl =
        ProductionContract.requirePolicyUrl(config.requireString("terms_of_service_url", 1, 2048))
    // These fields are validated but not kept in the snapshot.
    config.requireNullableString("company_about", 2000)
    config.requireString("region_dataset_version", 1, 64)
    config.requireVersionSet("minimum_client_versions")
    config.requireVersionSet("recommended_client_versions")
    val support = config.requireObject("support")
    support.requireExactKeys("channels", "service_hours")
    support.requireServiceHoursOrNull()
    val channels = support.requireArray("channels")
    // At most three channels, each kind from a fixed set of three and appearing at most once,
    // because seenKinds.add returns false on a repeat.
    require(channels.length() <= 3) { "too many support channels" }
    val supportChannels = mutableListOf<SupportChannel>()
    val seenKinds = mutableSetOf<String>()
    repeat(channels.length()) { index ->
        val channel = channels.requireObjectAt(index)
        channel.requireExactKeys("kind", "label", "value")
        val kind = channel.requireString("kind", 1, 16)
        require(kind in setOf("phone", "email", "wechat")) { "support channel kind is invalid" }
        require(seenKinds.add(kind)) { "support channel kind is duplicated" }
        supportChannels += SupportChannel(
            kind = kind,
            label = channel.requireString("label", 1, 32),
            value = channel.requireString("value", 1, 200),
        )
    }
    val featureFlags = config.requireObject("feature_flags")
    featureFlags.requireExactKeys(
        "login_enabled",
        "media_enabled",
        "ai_enabled",
        "feedback_enabled",
        "message_center_enabled",
    )
    val flags = ClientFeatureFlags(
        loginEnabled = featureFlags.requireBoolean("login_enabled"),
        mediaEnabled = featureFlags.requireBoolean("media_enabled"),
        aiEnabled = featureFlags.requireBoolean("ai_enabled"),
        feedbackEnabled = featureFlags.requireBoolean("feedback_enabled"),
        messageCenterEnabled = featureFlags.requireBoolean("message_center_enabled"),
    )
    val experienceCatalog = validateExperienceCatalog(catalogDocument, seriesDocuments)
    // subjectCount 1 and placementCount 0 match the exact counts validateExperienceCatalog
    // requires, and seriesCount comes from the built-in manifest.
    return ProductionSnapshot(
        productName = productName,
        privacyPolicyUrl = privacyPolicyUrl,
        termsOfServiceUrl = termsOfServiceUrl,
        supportChannels = supportChannels,
        featureFlags = flags,
        catalog = CatalogSummary(
            subjectCount = 1,
            seriesCount = experienceCatalog.series.size,
            placementCount = 0,
        ),
        experienceCatalog = experienceCatalog,
    )
}

/**
 * Returns the built-in manifest itself; the documents only have to match it field for field.
 * seriesDocuments must be keyed by exactly the manifest's series slugs.
 */
private fun validateExperienceCatalog(
    homeDocument: String,
    seriesDocuments: Map<String, String>,
): ExperienceCatalog {
    val expected = ExperienceManifestContract.catalog
    require(seriesDocuments.keys == expected.series.map(ExperienceSeries::slug).toSet()) {
        "series document set differs"
    }
    requireBoundedJsonNesting(homeDocument)
    val home = JSONObject(homeDocument)
    home.requireExactKeys("subjects", "series", "placements")
    val subjects = home.requireArray("subjects")
    val series = home.requireArray("series")
    val placements = home.requireArray("placements")
    // The home document must hold exactly one subject, two series and no placements.
    require(
        subjects.length() == 1 && series.length() == 2 &&
            placements.length() == 0,
    ) {
        "catalog counts differ"
    }
    // This set is shared by the subject, series summaries, sections and episodes, so any UUID
    // repeated among them fails.
    val identifiers = mutableSetOf<String>()
    val subjectId = subjects.requireObjectAt(0).validateSubject(expected, identifiers)
    // Summaries are matched by position against the manifest order, so index 0 must be the
    // manifest's first series.
    val seriesIds = expected.series.mapIndexed { index, expectedSeries ->
        series.requireObjectAt(index).validateSeriesSummary(expectedSeries, subjectId, identifiers)
    }
    require(seriesIds.distinct().size == 2) { "series identifiers are duplicated" }
    expected.series.forEachIndexed { index, expectedSeries ->
        requireBoundedJsonNesting(seriesDocuments.getValue(expectedSeries.slug))
        val detail = JSONObject(seriesDocuments.getValue(expectedSeries.slug))
        detail.requireExactKeys(
            "id",
            "subject_id",
            "subject_slug",
            "content_kind",
            "slug",
            "title",
            "subtitle",
            "accent",
            "cover",
            "sort_order",
            "visible_episode_count",
            "subject",
            "sections",
        )
        // Uses a fresh set because this id is already in identifiers from the summary. Extra keys
        // are allowed because subject and sections were checked just above. The id must equal the
        // summary's id.
        require(detail.validateSeriesSummary(expectedSeries, subjectId, LinkedHashSet(), allowAdditionalKeys = true) == seriesIds[index]) {
            "series identity differs"
        }
        require(detail.requireObject("subject").validateSubject(expected, LinkedHashSet()) == subjectId) { "series subject differs" }
        val sections = detail.requireArray("sections")
        require(sections.length() == 1) { "series sections differ" }
        // Sections and episodes use the shared set, so their ids must not repeat anywhere in the
        // catalog.
        sections.requireObjectAt(0).validateSection(expectedSeries, identifiers)
    }
    return expected
}

private fun JSONObject.validateSubject(expected: ExperienceCatalog, identifiers: MutableSet<String>): String {
    requireExactKeys("id", "slug", "title", "short_title", "subtitle", "accent", "sort_order")
    val id = requireUuid("id")
    require(identifiers.add(id)) { "catalog identifier is duplicated" }
    require(requireString("slug", 1, 80) == expected.subjectSlug)
    require(requireString("title", 1, 100) == expected.subjectTitle)
    require(requireString("short_title", 1, 100) == expected.subjectShortTitle)
    require(requireString("subtitle", 1, 255) == expected.subjectSubtitle)
    require(requireString("accent", 1, 16) == expected.subjectAccent)
    require(requireInt("sort_order") == 0)
    return id
}

private fun JSONObject.validateSeriesSummary(
    expected: ExperienceSeries,
    subjectId: String,
    identifiers: MutableSet<String>,
    allowAdditionalKeys: Boolean = false,
): String {
    val expectedKeys = arrayOf(
        "id",
        "subject_id",
        "subject_slug",
        "content_kind",
        "slug",
        "title",
        "subtitle",
        "accent",
        "cover",
        "sort_order",
        "visible_episode_count",
    )
    if (!allowAdditionalKeys) {
        requireExactKeys(*expectedKeys)
    }
    val id = requireUuid("id")
    require(identifiers.add(id)) { "catalog identifier is duplicated" }
    require(requireUuid("subject_id") == subjectId)
    // Compares against the literal "growth", not expected.subjectSlug.
    require(requireString("subject_slug", 1, 80) == "growth")
    require(requireString("content_kind", 1, 16) == expected.contentKind)
    require(requireString("slug", 1, 80) == expected.slug)
    require(requireString("title", 1, 100) == expected.title)
    require(requireString("subtitle", 1, 255) == expected.subtitle)
    require(requireString("accent", 1, 16) == expected.accent)
    require(requireString("cover", 1, 100) == expected.cover)
    require(requireInt("sort_order") == expected.sortOrder)
    require(requireInt("visible_episode_count") == expected.episodes.size)
    return id
}

private fun JSONObject.validateSection(expected: ExperienceSeries, identifiers: MutableSet<String>) {
    requireExactKeys("id", "slug", "title", "sort_order", "episodes")
    require(identifiers.add(requireUuid("id"))) { "catalog identifier is duplicated" }
    require(requireString("slug", 1, 80) == expected.sectionSlug)
    require(requireString("title", 1, 100) == expected.sectionTitle)
    require(requireInt("sort_order") == 0)
    val episodes = requireArray("episodes")
    require(episodes.length() == expected.episodes.size) { "episode count differs" }
    expected.episodes.forEachIndexed { index, expectedEpisode ->
        episodes.requireObjectAt(index).validateEpisode(expectedEpisode, identifiers)
    }
}

private fun JSONObject.validateEpisode(expected: ExperienceEpisode, identifiers: MutableSet<String>) {
    requireExactKeys(
        "id",
        "slug",
        "title",
        "media_type",
        "access_policy",
        "media_ready",
        "duration_seconds",
        "summary",
        "knowledge",
        "sort_order",
    )
    require(identifiers.add(requireUuid("id"))) { "catalog identifier is duplicated" }
    require(requireString("slug", 1, 80) == expected.slug)
    require(requireString("title", 1, 200) == expected.title)
    require(requireString("media_type", 1, 32) == expected.mediaType.wireValue)
    // Every episode must be a free preview with media_ready false.
    require(requireString("access_policy", 1, 32) == "free_preview")
    require(!requireBoolean("media_ready"))
    require(requireInt("duration_seconds") == expected.durationSeconds)
    require(requireString("summary", 1, 2000) == expected.summary)
    require(requireString("knowledge", 1, 2000) == expected.knowledge)
    require(requireInt("sort_order") == expected.sortOrder)
}

/**
 * Closes the stream when done. With maxBytes 10000, a read of 8192 bytes and then one of 2000
 * makes 10192, which throws before the second chunk is written.
 */
internal fun readBoundedUtf8(input: InputStream, maxBytes: Int): String {
    require(maxBytes > 0) { "maxBytes must be positive" }
    // The initial capacity is capped at DEFAULT_BUFFER_SIZE, so a large limit does not allocate up
    // front.
    val output = ByteArrayOutputStream(minOf(maxBytes, DEFAULT_BUFFER_SIZE))
    input.use { source ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = source.read(buffer)
            if (read < 0) break
            if (output.size() + read > maxBytes) {
                throw IllegalArgumentException("response body exceeds limit")
            }
            output.write(buffer, 0, read)
        }
    }
    // The strict decoder throws CharacterCodingException on malformed bytes instead of putting in
    // replacement characters.
    return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(output.toByteArray()))
        .toString()
}

/**
 * Compares sets, so key order does not matter, but any missing or extra key fails.
 */
private fun JSONObject.requireExactKeys(vararg expected: String) {
    val actual = keys().asSequence().toSet()
    require(actual == expected.toSet()) { "JSON object properties do not match the contract" }
}

/**
 * opt gives null for a missing key, and a wrong type fails the safe cast; both throw with the
 * field name.
 */
private fun JSONObject.requireObject(name: String): JSONObject =
    opt(name) as? JSONObject ?: throw IllegalArgumentException("$name must be an object")

private fun JSONArray.requireObjectAt(index: Int): JSONObject =
    opt(index) as? JSONObject ?: throw IllegalArgumentException("array item must be an object")

private fun JSONObject.requireArray(name: String): JSONArray =
    opt(name) as? JSONArray ?: throw IllegalArgumentException("$name must be an array")

private fun JSONObject.requireBoolean(name: String): Boolean =
    opt(name) as? Boolean ?: throw IllegalArgumentException("$name must be a boolean")

/**
 * Passes only a value org.json holds as Int, so 1.5 or a number beyond the Int range fails.
 */
private fun JSONObject.requireInt(name: String): Int =
    (opt(name) as? Int) ?: throw IllegalArgumentException("$name must be an integer")

/**
 * Needs exactly 36 characters that round-trip through UUID, so uppercase hex fails. Text that
 * cannot be parsed throws from fromString.
 */
private fun JSONObject.requireUuid(name: String): String {
    val value = requireString(name, 36, 36)
    require(UUID.fromString(value).toString() == value) { "$name must be a canonical UUID" }
    return value
}

/**
 * Length counts UTF-16 code units, so a character outside the BMP counts as two.
 */
private fun JSONObject.requireString(name: String, minLength: Int, maxLength: Int): String {
    val value = opt(name) as? String ?: throw IllegalArgumentException("$name must be a string")
    require(value.length in minLength..maxLength) { "$name length is invalid" }
    return value
}

/**
 * isNull is true for JSON null or a missing key. Any other value must be a string of 1 to
 * maxLength characters.
 */
private fun JSONObject.requireNullableString(name: String, maxLength: Int) {
    if (isNull(name)) return
    requireString(name, 1, maxLength)
}

/**
 * Each of the three channels needs three numeric parts with no leading zeros. "1.0.0" passes, and
 * "1.02.0" and "1.0" fail.
 */
private fun JSONObject.requireVersionSet(name: String) {
    val value = requireObject(name)
    value.requireExactKeys("mp_weixin", "android", "ios")
    val version = Regex("""^(0|[1-9][0-9]*)\.(0|[1-9][0-9]*)\.(0|[1-9][0-9]*)$""")
    listOf("mp_weixin", "android", "ios").forEach { channel ->
        val actual = value.requireString(channel, 5, 64)
        require(version.matches(actual)) { "$channel version is invalid" }
    }
}

/**
 * A null value is allowed. Weekdays must be 1 to 7 with no repeats, so [1,1] fails. Times are
 * HH:mm from 00:00 to 23:59, so "24:00" fails.
 */
private fun JSONObject.requireServiceHoursOrNull() {
    if (isNull("service_hours")) return
    val value = requireObject("service_hours")
    value.requireExactKeys("timezone", "weekdays", "start", "end")
    require(value.requireString("timezone", 1, 32) == "Asia/Shanghai") {
        "service timezone is invalid"
    }
    val weekdays = value.requireArray("weekdays")
    require(weekdays.length() in 1..7) { "service weekdays are invalid" }
    val seen = mutableSetOf<Int>()
    repeat(weekdays.length()) { index ->
        val day = weekdays.opt(index) as? Int ?: throw IllegalArgumentException("service weekday must be an integer")
        require(day in 1..7 && seen.add(day)) { "service weekday is invalid" }
    }
    val clock = Regex("""^(?:[01][0-9]|2[0-3]):[0-5][0-9]$""")
    require(clock.matches(value.requireString("start", 5, 5))) { "service start is invalid" }
    require(clock.matches(value.requireString("end", 5, 5))) { "service end is invalid" }
}

/** 构造收藏列表请求 */
internal fun buildFavoritesRequest(accessToken: String, childProfileId: String): HttpRequest =
    HttpRequest(
        method = "GET",
        url = "${ProductionContract.API_ORIGIN}/api/v1/favorites?child_profile_id=" +
            URLEncoder.encode(childProfileId, StandardCharsets.UTF_8.name()),
        accessToken = accessToken,
    )

/** 构造收藏请求 */
internal fun buildSetFavoriteRequest(
    accessToken: String,
    childProfileId: String,
    episodeId: String,
): HttpRequest? {
    // Returns null unless both ids are canonical UUIDs. That limits episodeId to hex digits and
    // hyphens, so it goes into the path without encoding.
    if (!isCanonicalUuid(childProfileId) || !isCanonicalUuid(episodeId)) return null
    val body = JSONObject()
        .put("child_profile_id", childProfileId)
        .toString()
        .encodeToByteArray()
    return HttpRequest(
        method = "PUT",
        url = "${ProductionContract.API_ORIGIN}/api/v1/favorites/$episodeId",
        accessToken = accessToken,
        body = body,
    )
}

/** 构造取消收藏请求 */
internal fun buildRemoveFavoriteRequest(
    accessToken: String,
    childProfileId: String,
    episodeId: String,
): HttpRequest? {
    // Uses the same canonical check, which also lets childProfileId go into the query without
    // encoding.
    if (!isCanonicalUuid(childProfileId) || !isCanonicalUuid(episodeId)) return null
    return HttpRequest(
        method = "DELETE",
        url = "${ProductionContract.API_ORIGIN}/api/v1/favorites/$episodeId?child_profile_id=$childProfileId",
        accessToken = accessToken,
    )
}

private val PROFILE_REGION_CODE = Regex("""^[0-9]{6}$""")
internal val PROFILE_BIRTHDAY = Regex("""^[0-9]{4}-[0-9]{2}-[0-9]{2}$""")
/**
 * Null is a member, so a missing grade passes the `!in` check in prepareProfileUpdateRequest.
 */
private val PROFILE_GRADES_WITH_NULL = setOf(
    null,
    "preschool_small",
    "preschool_middle",
    "preschool_large",
    "primary_1",
    "primary_2",
    "primary_3",
    "primary_4",
    "primary_5",
    "primary_6",
)
/**
 * Null is included for the same reason as grades.
 */
private val PROFILE_GENDERS_WITH_NULL = setOf(null, "male", "female")
/**
 * Page sizes sent in the list request query strings.
 */
internal const val FEEDBACK_LIST_LIMIT = 20
internal const val LEARNING_PROGRESS_LIMIT = 100
