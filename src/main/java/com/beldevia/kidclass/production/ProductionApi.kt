/*
 * Exposes one entry point per backend action (catalog, series, playback, tasks, check-in, AI,
 * redemption, profile, feedback and favorites) and always reports the outcome as an ApiResult
 * delivered through the main-looper handler. Most actions check their input or build a request
 * first, then pass it through request, which runs executeProductionRequest, maps the HttpResponse
 * in mapResponse and posts the result. Profile, summary and entitlement calls instead run legacy
 * blocking requests inside executeProductionWork. Favorites first resolve the child profile id
 * through ProductionProgressApi. Validation failures and malformed responses both surface as
 * ApiFailureKind.InvalidResponse.
 */
package com.beldevia.kidclass.production

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/** UI-facing API facade: background I/O and validation, main-thread callbacks. */
object ProductionApi {
    /**
     * Created on first use and bound to the main looper, so every callback posted through it runs
     * on the UI thread whichever thread produced the result.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    fun load(
        accessToken: String,
        callback: (ProductionLoadState) -> Unit,
    ) {
        // The legacy client's loadNow returns a ProductionLoadState rather than throwing, so there
        // is no catch here and the state is posted as is.
        executeProductionWork {
            val state =
                ProductionApiClient(::executeLegacyProductionRequest).loadNow(
                    accessToken,
                )
            mainHandler.post { callback(state) }
        }
    }

    fun loadHome(
        accessToken: String,
        callback: (ApiResult<CatalogHome>) -> Unit,
    ) {
        get(accessToken, "$API_ORIGIN/api/v1/catalog/home", ::parseCatalogHomeDocument, callback)
    }

    fun loadSeries(
        accessToken: String,
        slug: String,
        callback: (ApiResult<SeriesDetail>) -> Unit,
    ) {
        val url =
            try {
                // seriesUrl may throw for an unusable slug. Any exception is caught, reported as
                // InvalidResponse, and the return stops any request from being sent.
                ProductionContract.seriesUrl(slug)
            } catch (_: Exception) {
                fail(callback)
                return
            }
        get(accessToken, url, ::parseSeriesDocument, callback)
    }

    fun authorizePlayback(
        accessToken: String,
        episodeSlug: String,
        callback: (ApiResult<PlaybackAuthorization>) -> Unit,
    ) {
        val request =
            try {
                // Only IllegalArgumentException is turned into a failure callback here. Any other
                // exception from the builder reaches the caller instead of the callback.
                buildPlaybackAuthorizationRequest(accessToken, episodeSlug)
            } catch (_: IllegalArgumentException) {
                fail(callback)
                return
            }
        // The slug is captured in the parser lambda so the playback document parser can check or
        // attach it alongside the response body.
        request(request, 200, { parsePlaybackAuthorizationDocument(it, episodeSlug) }, callback)
    }

    fun loadTasks(
        accessToken: String,
        subjectSlug: String,
        callback: (ApiResult<CurrentTasks>) -> Unit,
    ) {
        val url =
            try {
                ProductionContract.tasksUrl(subjectSlug)
            } catch (_: Exception) {
                fail(callback)
                return
            }
        get(accessToken, url, { parseCurrentTasksDocument(it) }, callback)
    }

    fun loadCheckIn(
        accessToken: String,
        callback: (ApiResult<CheckInStatus>) -> Unit,
    ) {
        get(accessToken, "$API_ORIGIN/api/v1/me/check-in", ::parseCheckInDocument, callback)
    }

    fun submitCheckIn(
        accessToken: String,
        expectedDate: String,
        callback: (ApiResult<CheckInStatus>) -> Unit,
    ) {
        // The caller's date is sent unchanged as expected_date. It is not validated locally, so a
        // bad date can only be rejected by the server.
        val body = JSONObject().put("expected_date", expectedDate)
        write(accessToken, "POST", "$API_ORIGIN/api/v1/me/check-in", body, parser = ::parseCheckInDocument, callback = callback)
    }

    fun loadAiConsent(
        accessToken: String,
        callback: (ApiResult<AiConsent>) -> Unit,
    ) {
        get(accessToken, "$API_ORIGIN/api/v1/ai/consent", ::parseAiConsentDocument, callback)
    }

    fun grantAiConsent(
        accessToken: String,
        command: GrantAiConsent,
        callback: (ApiResult<AiConsent>) -> Unit,
    ) {
        // Rejected before any network work. For example, an unaffirmed command or a 65-character
        // policy version posts InvalidResponse at once.
        if (!command.affirmed || command.policyVersion.length !in 1..64) {
            fail(callback)
            return
        }
        val body =
            JSONObject()
                .put("policy_version", command.policyVersion)
                .put("affirmed", true)
        write(accessToken, "PUT", "$API_ORIGIN/api/v1/ai/consent", body, parser = ::parseAiConsentDocument, callback = callback)
    }

    fun askAi(
        accessToken: String,
        command: AskAi,
        callback: (ApiResult<AiAnswer>) -> Unit,
    ) {
        // prepareAiQuestionRequest signals invalid input with null. fail returns Unit, so return
        // fail(callback) both reports the failure and exits.
        val request =
            prepareAiQuestionRequest(accessToken, command)
                ?: return fail(callback)
        request(
            request,
            200,
            ::parseAiAnswerDocument,
            callback,
        )
    }

    fun loadAiConversations(
        accessToken: String,
        childProfileId: String,
        callback: (ApiResult<List<AiConversation>>) -> Unit,
    ) {
        val request =
            try {
                buildAiConversationsRequest(accessToken, childProfileId)
            } catch (_: IllegalArgumentException) {
                fail(callback)
                return
            }
        request(request, 200, ::parseAiConversationsDocument, callback)
    }

    fun redeem(
        accessToken: String,
        command: RedeemCode,
        callback: (ApiResult<RedeemReceipt>) -> Unit,
    ) {
        // The idempotency key may only contain visible ASCII characters.
        if (command.code.length !in 1..128 || command.idempotencyKey.length !in 1..255 ||
            command.code != command.code.trim() || command.idempotencyKey.any { it !in '!'..'~' }
        ) {
            // The code must be 1 to 128 characters with no surrounding whitespace, although inner
            // spaces pass. The key must be 1 to 255 characters from '!' to '~', so a key such as
            // "abc def" fails because of its space.
            return fail(callback)
        }
        request(buildRedeemRequest(accessToken, command), 200, ::parseRedeemReceiptDocument, callback)
    }

    fun loadProfile(accessToken: String, callback: (ApiResult<UserProfile>) -> Unit) = executeProductionWork {
        val result =
            try {
                // The region dataset version comes first because the profile parser needs it.
                // Either request failing ends the block with a failure and no profile.
                val regionDatasetVersion = loadCurrentRegionDatasetVersion()
                val document = executeLegacyProductionRequest(ProductionHttpRequest("$API_ORIGIN/api/v1/me", "Bearer $accessToken"))
                val profile = parseUserProfileDocument(document, regionDatasetVersion)
                // The child id is stored only after the profile parses, so the favorites calls can
                // later resolve it without a failed load overwriting it.
                ProductionProgressApi.rememberChildProfileId(profile.child.id)
                ApiResult.Success(profile)
            } catch (exception: ProductionRequestException) {
                // A request exception keeps its own failure kind. Anything else, such as a parse
                // error, becomes InvalidResponse.
                ApiResult.Failure(exception.kind)
            } catch (_: Exception) {
                ApiResult.Failure(ApiFailureKind.InvalidResponse)
            }
        mainHandler.post { callback(result) }
    }

    fun loadLearningSummary(accessToken: String, callback: (ApiResult<LearningSummary>) -> Unit) = executeProductionWork {
        val result =
            try {
                val document = executeLegacyProductionRequest(ProductionHttpRequest("$API_ORIGIN/api/v1/me/profile-summary", "Bearer $accessToken"))
                ApiResult.Success(parseLearningSummaryDocument(document))
            } catch (exception: ProductionRequestException) {
                ApiResult.Failure(exception.kind)
            } catch (_: Exception) {
                ApiResult.Failure(ApiFailureKind.InvalidResponse)
            }
        mainHandler.post { callback(result) }
    }

    fun loadEntitlements(accessToken: String, callback: (ApiResult<List<Entitlement>>) -> Unit) = executeProductionWork {
        val result =
            try {
                val document = executeLegacyProductionRequest(ProductionHttpRequest("$API_ORIGIN/api/v1/entitlements", "Bearer $accessToken"))
                ApiResult.Success(parseEntitlementsDocument(document))
            } catch (exception: ProductionRequestException) {
                ApiResult.Failure(exception.kind)
            } catch (_: Exception) {
                ApiResult.Failure(ApiFailureKind.InvalidResponse)
            }
        mainHandler.post { callback(result) }
    }

    fun updateProfile(
        accessToken: String,
        command: UpdateProfile,
        callback: (ApiResult<UserProfile>) -> Unit,
    ) = executeProductionWork {
        // Runs inside the work block because the legacy request blocks. A failure here is posted
        // directly and the update is never built.
        val regionDatasetVersion =
            try {
                loadCurrentRegionDatasetVersion()
            } catch (exception: ProductionRequestException) {
                mainHandler.post { callback(ApiResult.Failure(exception.kind)) }
                return@executeProductionWork
            } catch (_: Exception) {
                mainHandler.post { callback(ApiResult.Failure(ApiFailureKind.InvalidResponse)) }
                return@executeProductionWork
            }
        val request =
            prepareProfileUpdateRequest(accessToken, command, regionDatasetVersion)
                ?: return@executeProductionWork fail(callback)
        // The same region version used to build the update is used to parse the returned profile,
        // so both steps agree on one dataset.
        request(request, 200, { parseUserProfileDocument(it, regionDatasetVersion) }, callback)
    }

    fun loadRedemptions(
        accessToken: String,
        cursor: String? = null,
        callback: (ApiResult<RedemptionPage>) -> Unit,
    ) {
        // A null cursor asks for the first page. Because callback comes after the defaulted
        // cursor, callers pass it by name or as a trailing lambda.
        val request =
            prepareRedemptionsRequest(accessToken, cursor)
                ?: return fail(callback)
        request(request, 200, ::parseRedemptionPageDocument, callback)
    }

    fun submitFeedback(
        accessToken: String,
        command: SubmitFeedback,
        callback: (ApiResult<FeedbackReceipt>) -> Unit,
    ) {
        val request =
            prepareFeedbackRequest(accessToken, command)
                ?: return fail(callback)
        // Creating feedback expects 201. A 200 reply counts as InvalidResponse unless
        // mapProductionFailure already classifies it.
        request(request, 201, ::parseFeedbackReceiptDocument, callback)
    }

    fun loadFeedback(
        accessToken: String,
        callback: (ApiResult<List<FeedbackItem>>) -> Unit,
    ) {
        request(buildFeedbackListRequest(accessToken), 200, ::parseFeedbackListDocument, callback)
    }

    fun loadLearningProgress(
        accessToken: String,
        callback: (ApiResult<List<LearningProgressItem>>) -> Unit,
    ) {
        request(buildLearningProgressRequest(accessToken), 200, ::parseLearningProgressDocument, callback)
    }

    fun loadFavorites(
        accessToken: String,
        callback: (ApiResult<List<FavoriteItem>>) -> Unit,
    ) = withChildProfileId(accessToken, callback) { childProfileId ->
        request(
            buildFavoritesRequest(accessToken, childProfileId),
            200,
            ::parseFavoritesDocument,
            callback,
        )
    }

    fun setFavorite(
        accessToken: String,
        episodeId: String,
        callback: (ApiResult<Unit>) -> Unit,
    ) = withChildProfileId(accessToken, callback) { childProfileId ->
        val request =
            buildSetFavoriteRequest(accessToken, childProfileId, episodeId)
        if (request == null) {
            // Called directly rather than through mainHandler, so this failure arrives on whatever
            // thread resolveChildProfileId calls back on.
            callback(ApiResult.Failure(ApiFailureKind.InvalidResponse))
        } else {
            request(request, 200, { Unit }, callback)
        }
    }

    fun removeFavorite(
        accessToken: String,
        episodeId: String,
        callback: (ApiResult<Unit>) -> Unit,
    ) = withChildProfileId(accessToken, callback) { childProfileId ->
        val request =
            buildRemoveFavoriteRequest(accessToken, childProfileId, episodeId)
        if (request == null) {
            callback(ApiResult.Failure(ApiFailureKind.InvalidResponse))
        } else {
            // Removal expects 204 with no body. The parser ignores the text, and mapResponse
            // allows an empty body only for this status.
            request(request, 204, { Unit }, callback)
        }
    }

    /**
     * Inline with crossinline lambdas because both are called from inside the resolver's callback,
     * where a non-local return would not be allowed. A null id becomes InvalidResponse and the
     * action is skipped.
     */
    private inline fun <T> withChildProfileId(
        accessToken: String,
        crossinline callback: (ApiResult<T>) -> Unit,
        crossinline action: (String) -> Unit,
    ) = ProductionProgressApi.resolveChildProfileId(accessToken) { childProfileId ->
        if (childProfileId == null) {
            callback(ApiResult.Failure(ApiFailureKind.InvalidResponse))
        } else {
            action(childProfileId)
        }
    }

    /**
     * Plain reads send GET and expect exactly 200.
     */
    private fun <T> get(
        accessToken: String,
        url: String,
        parser: (String) -> T,
        callback: (ApiResult<T>) -> Unit,
    ) = request(HttpRequest("GET", url, accessToken), 200, parser, callback)

    /**
     * The JSON body is serialized and encoded as UTF-8 bytes. Callers change the expected status
     * only when the endpoint does not return 200.
     */
    private fun <T> write(
        accessToken: String,
        method: String,
        url: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
        expectedStatus: Int = 200,
        parser: (String) -> T,
        callback: (ApiResult<T>) -> Unit,
    ) = request(
        HttpRequest(method, url, accessToken, headers, body.toString().encodeToByteArray()),
        expectedStatus,
        parser,
        callback,
    )

    /**
     * Transport failures pass through unchanged. Only a received response goes through
     * mapResponse, and both outcomes are posted to the main thread.
     */
    private fun <T> request(
        request: HttpRequest,
        expectedStatus: Int,
        parser: (String) -> T,
        callback: (ApiResult<T>) -> Unit,
    ) = executeProductionRequest(request) { result ->
        val mapped =
            when (result) {
                is ApiResult.Failure -> result
                is ApiResult.Success ->
                    mapResponse(
                        result.value,
                        expectedStatus,
                        parser,
                    )
            }
        mainHandler.post { callback(mapped) }
    }

    private fun <T> mapResponse(
        response: HttpResponse,
        expectedStatus: Int,
        parser: (String) -> T,
    ): ApiResult<T> {
        // Known error statuses are checked first and keep the backend error code from the
        // response. Only statuses that mapProductionFailure leaves as null reach the checks below.
        mapProductionFailure(response.status)?.let { return ApiResult.Failure(it, backendErrorCode(response)) }
        // Any other unexpected status, or an empty body where content is required, is
        // InvalidResponse. For example, expecting 201 but receiving 200 fails here even with a
        // valid body.
        if (response.status != expectedStatus ||
            (response.body.isEmpty() && expectedStatus != 204)
        ) {
            return ApiResult.Failure(ApiFailureKind.InvalidResponse)
        }
        return try {
            // The body is decoded as UTF-8 before parsing. Any parser exception becomes
            // InvalidResponse instead of escaping to the handler.
            ApiResult.Success(parser(response.body.toString(Charsets.UTF_8)))
        } catch (_: Exception) {
            ApiResult.Failure(ApiFailureKind.InvalidResponse)
        }
    }

    private fun isControlCharacter(value: Char): Boolean = Character.getType(value) == Character.CONTROL.toInt()

    /**
     * Fetched without an Authorization header. Failures are thrown, and callers either catch them
     * or let them end their own try block.
     */
    private fun loadCurrentRegionDatasetVersion(): String = parseRegionDatasetVersionDocument(
        executeLegacyProductionRequest(ProductionHttpRequest("$API_ORIGIN/api/v1/client-config", null)),
    )

    /**
     * Always posts, even when called from the UI thread, so callers get the result asynchronously
     * just as with a real request.
     */
    private fun <T> fail(callback: (ApiResult<T>) -> Unit) {
        mainHandler.post {
            callback(ApiResult.Failure(ApiFailureKind.InvalidResponse))
        }
    }

    /**
     * Aliased here so every URL in this object is built from the one origin defined in
     * ProductionContract.
     */
    private const val API_ORIGIN =
        ProductionContract.API_ORIGIN
}
