/*
 * Sends HTTPS requests to the production API on a small daemon thread pool and turns the replies
 * into ApiResult values or a ProductionRequestException. executeProductionRequest and
 * executeLegacyProductionRequest both go through executeProductionConnection, which checks the
 * method, URL allowlist, authorization, headers and body before opening a connection, and then
 * reads a size-bounded body. decodeProductionHttpResponse then checks the status, content type and
 * UTF-8 validity. The legacy path also maps failure statuses and returns the body as text.
 * Callbacks run on a pool thread, so callers use postToProductionMain to reach the UI thread;
 * requireBoundedJsonNesting is a separate depth check for JSON text.
 */
package com.beldevia.kidclass.production

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/**
 * Error bodies larger than this are replaced with an empty body rather than passed on.
 */
private const val ERROR_BODY_LIMIT = 8_192
private const val MAX_JSON_DEPTH = 64
/**
 * Upper bound for request bodies; the lower bound is 2 bytes, enough for "{}".
 */
private const val MAX_REQUEST_BYTES = 65_536

/**
 * Three daemon workers are shared by every request and by executeProductionWork; further tasks
 * wait in the pool's queue, and the threads do not keep the process alive.
 */
private val productionExecutor: ExecutorService = Executors.newFixedThreadPool(3) { runnable ->
    Thread(runnable, "beldevia-production-http").apply { isDaemon = true }
}
private val productionMainHandler by lazy {
    Handler(Looper.getMainLooper())
}
/**
 * The raw token without the "Bearer " prefix, limited to unreserved URL characters so it cannot
 * add header syntax.
 */
private val ACCESS_TOKEN = Regex("^[A-Za-z0-9._~-]{1,8192}$")
private val BEARER_TOKEN = Regex("^Bearer [A-Za-z0-9._~-]{1,8192}$")
/**
 * Lowercase alphanumeric groups joined by single hyphens, for example "abc-12" matches but "-abc"
 * and "abc--12" do not.
 */
private val SERIES_PATH = Regex("^/api/v1/catalog/series/[a-z0-9]+(?:-[a-z0-9]+)*$")
private val COVER_PATH = Regex("^/api/v1/catalog/covers/c-[0-9a-f]{32}$")
/**
 * Only lowercase hex UUIDs match; an uppercase UUID is rejected.
 */
private val FAVORITE_PATH = Regex("^/api/v1/favorites/$UUID_SHAPE$")
private val FAVORITES_QUERY = Regex("^child_profile_id=$UUID_SHAPE$")
private val TASK_QUERY = Regex("^subject_slug=(?:chinese|math|english|science|general)$")
/**
 * Accepts 1 to 50 with no leading zero, so "limit=50" passes and "limit=05" or "limit=51" fails.
 */
private val FEEDBACK_QUERY = Regex("^limit=(?:[1-9]|[1-4][0-9]|50)$")
/**
 * Accepts 1 to 100 with no leading zero.
 */
private val LEARNING_PROGRESS_QUERY = Regex("^limit=(?:[1-9]|[1-9][0-9]|100)$")
private val CONVERSATION_QUERY = Regex("^child_profile_id=$UUID_SHAPE$")
/**
 * Percent escapes must use uppercase hex, and each escape counts as one of the 6144 allowed units.
 */
private val REDEMPTIONS_QUERY = Regex("^cursor=(?:[A-Za-z0-9.*_+-]|%[0-9A-F]{2}){1,6144}$")

internal fun postToProductionMain(block: () -> Unit) {
    productionMainHandler.post(block)
}

/**
 * An IOException becomes Unavailable, and any other exception, including a failed require check,
 * becomes InvalidResponse.
 */
internal fun executeProductionRequest(
    request: HttpRequest,
    callback: (ApiResult<HttpResponse>) -> Unit,
) = executeProductionWork {
    val result = try {
        ApiResult.Success(executeProductionRequestNow(request))
    } catch (_: IOException) {
        ApiResult.Failure(ApiFailureKind.Unavailable)
    } catch (_: Exception) {
        ApiResult.Failure(ApiFailureKind.InvalidResponse)
    } finally {
        // Zeroes the caller's body array after every attempt, so the same array cannot be reused
        // for a retry.
        request.body?.fill(0)
    }
    // Runs on the pool thread and outside the try, so an exception thrown by the callback is not
    // turned into a failure.
    callback(result)
}

internal fun executeProductionWork(operation: () -> Unit) = productionExecutor.execute(operation)

private fun executeProductionRequestNow(request: HttpRequest): HttpResponse {
    require(ACCESS_TOKEN.matches(request.accessToken)) { "access token differs" }
    val response = executeProductionConnection(
        method = request.method,
        url = request.url,
        authorization = "Bearer ${request.accessToken}",
        headers = request.headers,
        body = request.body,
        maxResponseBytes = ProductionContract.MAX_RESPONSE_BYTES,
    )
    // A decoded Failure is thrown so that the surrounding catch in executeProductionRequest maps
    // it.
    return when (
        val result = decodeProductionHttpResponse(
            response.status,
            response.contentType,
            response.body,
        )
    ) {
        is ApiResult.Success -> result.value
        is ApiResult.Failure -> throw ProductionRequestException(result.kind)
    }
}

/**
 * Always sends a GET and passes the authorization value unchanged, so it must already be a full
 * Bearer header, or null for client-config.
 */
internal fun executeLegacyProductionRequest(request: ProductionHttpRequest): String {
    val response = try {
        executeProductionConnection(
            method = "GET",
            url = request.url,
            authorization = request.authorization,
            headers = emptyMap(),
            body = null,
            maxResponseBytes = ProductionContract.MAX_RESPONSE_BYTES,
        )
    } catch (_: IOException) {
        throw ProductionRequestException(ApiFailureKind.Unavailable)
    } catch (exception: ProductionRequestException) {
        // Rethrown as is so that the generic catch below does not replace its kind with
        // InvalidResponse.
        throw exception
    } catch (_: Exception) {
        throw ProductionRequestException(ApiFailureKind.InvalidResponse)
    }
    return decodeLegacyProductionResponse(response.status, response.contentType, response.body)
}

internal fun decodeLegacyProductionResponse(
    status: Int,
    contentType: String?,
    body: ByteArray,
): String {
    // Any status that mapProductionFailure turns into a kind throws before the body is looked at.
    mapProductionFailure(status)?.let { kind -> throw ProductionRequestException(kind) }
    return when (val result = decodeProductionHttpResponse(status, contentType, body)) {
        is ApiResult.Success -> {
            val response = result.value
            // Only a 200 with a non-empty body gives text; a 204 or 201, or an error status not
            // mapped above, becomes InvalidResponse.
            if (response.status == 200 && response.body.isNotEmpty()) response.body.toString(Charsets.UTF_8)
            else throw ProductionRequestException(ApiFailureKind.InvalidResponse)
        }
        is ApiResult.Failure -> throw ProductionRequestException(result.kind)
    }
}

internal fun productionNetworkProxy(): Proxy = Proxy.NO_PROXY

private fun executeProductionConnection(
    method: String,
    url: String,
    authorization: String?,
    headers: Map<String, String>,
    body: ByteArray?,
    maxResponseBytes: Int,
): RawProductionResponse {
    require(method in setOf("GET", "POST", "PUT", "PATCH", "DELETE")) { "HTTP method differs" }
    requireProductionUrl(url, method)
    requireProductionAuthorization(url, authorization)
    // Idempotency-Key is the only header a caller may add, and its value must be 1 to 255
    // printable ASCII characters with no spaces.
    require(headers.keys.all { it == "Idempotency-Key" }) { "HTTP header differs" }
    headers["Idempotency-Key"]?.let { key ->
        require(key.length in 1..255 && key.all { it.code in 0x21..0x7e }) {
            "idempotency key differs"
        }
    }
    // GET and DELETE must have no body, while POST, PUT and PATCH must have one.
    require((method == "GET" || method == "DELETE") == (body == null)) { "HTTP body differs" }
    if (body != null) require(body.size in 2..MAX_REQUEST_BYTES) {
        "HTTP body size differs"
    }
    // requireProductionUrl has already demanded https, so a failed cast throws instead of sending
    // over plain HTTP.
    val connection = URL(url).openConnection(productionNetworkProxy()) as? HttpsURLConnection
        ?: throw IllegalArgumentException("production URL is not HTTPS")
    try {
        connection.requestMethod = method
        // Redirects are not followed, so a 3xx status comes back to the decoder as is.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.doInput = true
        connection.doOutput = body != null
        connection.connectTimeout = ProductionContract.CONNECT_TIMEOUT_MILLIS
        connection.readTimeout = ProductionContract.READ_TIMEOUT_MILLIS
        connection.setRequestProperty("Accept", "application/json")
        authorization?.let { connection.setRequestProperty("Authorization", it) }
        headers.forEach(connection::setRequestProperty)
        if (body == null) {
            connection.connect()
        } else {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // A fixed length sends Content-Length and streams the body without buffering it in
            // chunks.
            connection.setFixedLengthStreamingMode(body.size)
            connection.connect()
            connection.outputStream.use { output -> output.write(body) }
        }
        // Rejects the reply if the connection ended up on a URL other than the one requested.
        require(connection.url.toString() == url) { "production response URL differs" }
        val status = connection.responseCode
        require(status in 100..599) { "production response status differs" }
        // A missing error stream gives an empty body.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        return RawProductionResponse(
            status = status,
            contentType = connection.contentType,
            body = stream?.let { readBoundedResponseBytes(it, maxResponseBytes) } ?: ByteArray(0),
        )
    } finally {
        // Runs on every path, including failed checks after the connection was opened.
        connection.disconnect()
    }
}

private fun requireProductionAuthorization(url: String, authorization: String?) {
    // The client config endpoint is the only one called without credentials.
    if (URI(url).path == "/api/v1/client-config") {
        require(authorization == null) { "client config authorization differs" }
        return
    }
    require(
        authorization != null &&
            BEARER_TOKEN.matches(authorization),
    ) { "production authorization differs" }
}

/**
 * Reads the whole stream and throws once the total would go past maxBytes; use closes the stream
 * on every path. For example, with maxBytes 10000, a read of 8192 followed by one of 2000 fails,
 * because only 1808 bytes are left.
 */
internal fun readBoundedResponseBytes(input: InputStream, maxBytes: Int): ByteArray {
    require(maxBytes > 0) { "response limit differs" }
    // Starts the buffer at no more than 8 KiB, whatever the limit.
    val output = ByteArrayOutputStream(minOf(maxBytes, 8_192))
    input.use { stream ->
        val buffer = ByteArray(8_192)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) return output.toByteArray()
            require(read <= maxBytes - output.size()) { "response body exceeds limit" }
            output.write(buffer, 0, read)
        }
    }
}

private fun looksLikeJson(contentType: String?): Boolean {
    return runCatching { requireStrictJsonContentType(contentType) }.isSuccess
}

/**
 * Accepts only "application/json", optionally followed by "charset=utf-8", both case-insensitive;
 * null, extra parameters or another charset fail.
 */
private fun requireStrictJsonContentType(contentType: String?) {
    val parts = contentType.orEmpty().split(";").map { it.trim() }
    require(
        parts.firstOrNull()?.equals("application/json", ignoreCase = true) == true,
    ) { "production response type differs" }
    require(parts.size <= 2) { "production response parameters differ" }
    parts.getOrNull(1)?.let { parameter ->
        val pair = parameter.split("=", limit = 2)
        require(
            pair.size == 2 &&
                pair[0].trim().equals("charset", ignoreCase = true) &&
                pair[1].trim().equals("UTF-8", ignoreCase = true),
        ) { "production response charset differs" }
    }
}

/**
 * Non-2xx statuses still return Success with the status kept, so callers judge errors by the
 * status; only bad 2xx bodies give a Failure.
 */
internal fun decodeProductionHttpResponse(
    status: Int,
    contentType: String?,
    body: ByteArray,
): ApiResult<HttpResponse> {
    require(status in 100..599) { "production response status differs" }
    if (status !in 200..299) {
        // Error bodies are only passed on when small and declared as JSON.
        val allowedError = body.takeIf { it.size <= ERROR_BODY_LIMIT && looksLikeJson(contentType) } ?: ByteArray(0)
        return ApiResult.Success(HttpResponse(status, allowedError))
    }
    // A 204 skips the content-type and UTF-8 checks and always has its body dropped.
    if (status == 204) return ApiResult.Success(HttpResponse(status, ByteArray(0)))
    return try {
        requireStrictJsonContentType(contentType)
        // The decoded text is thrown away; decoding only proves that the bytes are valid UTF-8,
        // and the original bytes are returned.
        Charsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(body))
        ApiResult.Success(HttpResponse(status, body))
    } catch (_: Exception) {
        ApiResult.Failure(ApiFailureKind.InvalidResponse)
    }
}

/**
 * Scans brackets outside strings and honours backslash escapes; it does not parse values. "[{]}"
 * fails on a mismatch, a brace inside a string is ignored, and a 65th nested opening throws.
 */
internal fun requireBoundedJsonNesting(document: String) {
    val containers = CharArray(MAX_JSON_DEPTH)
    var depth = 0
    var inString = false
    var escaped = false
    document.forEach { character ->
        if (inString) {
            when {
                escaped -> escaped = false
                character == '\\' -> escaped = true
                character == '"' -> inString = false
            }
        } else {
            when (character) {
                '"' -> inString = true
                '{', '[' -> {
                    if (depth >= MAX_JSON_DEPTH) {
                        throw IllegalArgumentException("JSON nesting exceeds limit")
                    }
                    containers[depth++] = character
                }
                '}', ']' -> {
                    if (depth <= 0) throw IllegalArgumentException("JSON nesting differs")
                    val opening = containers[--depth]
                    require(
                        (opening == '{' && character == '}') ||
                            (opening == '[' && character == ']'),
                    ) { "JSON nesting differs" }
                }
            }
        }
    }
    // An unterminated string or an unclosed container also fails.
    require(!inString && !escaped && depth == 0) { "JSON nesting differs" }
}

internal fun requireProductionUrl(value: String, method: String) {
    val uri = runCatching { URI(value) }.getOrNull()
    require(
        uri != null &&
            uri.scheme == "https" &&
            uri.host == URI(ProductionContract.API_ORIGIN).host &&
            uri.port == -1 &&
            uri.userInfo == null &&
            uri.fragment == null,
    ) { "production URL authority differs" }
    val path = uri.path
    // Uses the raw query so that percent escapes are matched exactly as they will be sent.
    val query = uri.rawQuery
    // Allowlist of method, path and query combinations the client may call.
    val allowed = (
        (method == "GET" && path == "/api/v1/client-config" && query == null) ||
            (method == "GET" && path == "/api/v1/catalog/home" && query == null) ||
            (method == "GET" && SERIES_PATH.matches(path) && query == null) ||
            (method == "GET" && COVER_PATH.matches(path) && query == null) ||
            (method == "GET" && path == "/api/v1/me/tasks/current" && TASK_QUERY.matches(query.orEmpty())) ||
            (path == "/api/v1/ai/consent" && query == null && method in setOf("GET", "PUT")) ||
            (path == "/api/v1/ai/questions" && query == null && method == "POST") ||
            (method == "GET" && path == "/api/v1/ai/conversations" && CONVERSATION_QUERY.matches(query.orEmpty())) ||
            (path == "/api/v1/redeem" && query == null && method == "POST") ||
            (path == "/api/v1/media/playback-authorizations" && query == null && method == "POST") ||
            (path == "/api/v1/progress/events" && query == null && method == "POST") ||
            (path == "/api/v1/client-events" && query == null && method == "POST") ||
            (method == "GET" && path == "/api/v1/favorites" && FAVORITES_QUERY.matches(query.orEmpty())) ||
            (method == "PUT" && FAVORITE_PATH.matches(path) && query == null) ||
            (method == "DELETE" && FAVORITE_PATH.matches(path) && FAVORITES_QUERY.matches(query.orEmpty())) ||
            (path == "/api/v1/me" && query == null && method in setOf("GET", "PATCH")) ||
            (method == "GET" && path == "/api/v1/me/profile-summary" && query == null) ||
            (path == "/api/v1/me/check-in" && query == null && method in setOf("GET", "POST")) ||
            (method == "GET" && path == "/api/v1/entitlements" && query == null) ||
            (path == "/api/v1/me/redemptions" && method == "GET" && (query == null || REDEMPTIONS_QUERY.matches(query))) ||
            (path == "/api/v1/feedback" && query == null && method == "POST") ||
            (method == "GET" && path == "/api/v1/feedback" && FEEDBACK_QUERY.matches(query.orEmpty())) ||
            (method == "GET" && path == "/api/v1/me/learning-progress" && LEARNING_PROGRESS_QUERY.matches(query.orEmpty()))
        )
    require(allowed) { "production URL path differs" }
}

/**
 * Declared const so that the regexes above can embed it in string templates.
 */
private const val UUID_SHAPE = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
