package com.beldevia.kidclass.production

import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

/**
 * Captures uncaught and handled exceptions into JSON files in the app's
 * private storage and uploads them in batches to the backend.
 *
 * The uncaught-exception hook only ever writes to disk; the upload happens
 * the next time a session exists.
 */
internal object CrashReporter {

    private const val DIRECTORY = "crash-reports"
    private const val MAX_QUEUED = 20
    private const val BATCH = 10
    private const val FLUSH_INTERVAL_MILLIS = 5 * 60_000L

    @Volatile
    private var lastFlushAt: Long = 0L
    private val flushing = AtomicBoolean(false)

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var device: DeviceFacts? = null

    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    private val lock = Any()

    /**
     * Installs the handler once; later calls do nothing.
     */
    fun install(context: Context) {
        synchronized(lock) {
            // A second call returns here, so the handler is never wrapped twice.
            if (appContext != null) return
            // The application context is stored instead of the one passed in, so an Activity is
            // never kept alive.
            val app = context.applicationContext
            appContext = app
            device = deviceFacts(app)
            previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            // Records run on the crashing thread before it hands off, so the file is written
            // before the process dies.
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                record("crash", error)
                // Hand off to the platform handler: the process must still die.
                val previous = previousHandler
                if (previous != null) {
                    previous.uncaughtException(thread, error)
                } else {
                    // Used only when no earlier handler existed, so the process still ends.
                    android.os.Process.killProcess(android.os.Process.myPid())
                    exitProcess(10)
                }
            }
            CrashContext.flushHook = { flush(true) }
        }
    }

    /**
     * Records a throwable to the on-disk queue. The queue is bounded: the
     * oldest files are dropped so it never holds more than [MAX_QUEUED].
     */
    fun record(kind: String, throwable: Throwable) {
        // Before install this returns without writing, and nothing is queued.
        val app = appContext ?: return
        val facts = device ?: return
        try {
            val eventId = UUID.randomUUID().toString()
            val record = buildCrashRecord(
                eventId = eventId,
                kind = kind,
                throwable = throwable,
                screen = CrashContext.screen,
                nowEpochMillis = System.currentTimeMillis(),
            )
            val dir = File(app.filesDir, DIRECTORY)
            // The isDirectory check comes first because mkdirs returns false when the directory
            // already exists.
            if (!dir.isDirectory && !dir.mkdirs()) return
            // Keeping MAX_QUEUED - 1 leaves room for the file written next, so the queue ends at
            // most at 20.
            prune(dir, MAX_QUEUED - 1)
            // The millisecond prefix makes name order follow time, which prune and flush rely on.
            File(dir, "${record.occurredAtEpochMillis}-${record.eventId}.json")
                .writeText(crashRecordJson(record, facts).toString())
        } catch (e: Exception) {
            // The crash report itself must never crash the process.
        }
    }

    /**
     * Uploads up to [BATCH] queued records once a session exists, at most
     * once per [FLUSH_INTERVAL_MILLIS] unless forced. Files are kept for the
     * next attempt when the session expired, the request was rate limited or
     * the backend was unavailable.
     */
    fun flush(force: Boolean = false) {
        val app = appContext ?: return
        val now = SystemClock.elapsedRealtime()
        // Force skips only the interval. A token and an idle flag are still needed.
        if (!force && now - lastFlushAt < FLUSH_INTERVAL_MILLIS) return
        // Without a session the files stay queued, and lastFlushAt is unchanged so the next call
        // can retry.
        val accessToken = ProductionAuthApi.accessTokenOrNull() ?: return
        if (!flushing.compareAndSet(false, true)) return
        // This is set only after winning the flag, so a skipped call does not push back the next
        // one.
        lastFlushAt = now
        try {
            val dir = File(app.filesDir, DIRECTORY)
            val batch = dir.listFiles { file -> file.isFile && file.name.endsWith(".json") }
                ?.sortedBy { it.name }
                ?.take(BATCH)
                ?: emptyList()
            val events = JSONArray()
            val included = ArrayList<File>()
            for (file in batch) {
                val parsed = runCatching { JSONObject(file.readText()) }.getOrNull()
                if (parsed == null) {
                    // A corrupt file must not wedge the queue forever.
                    file.delete()
                    continue
                }
                events.put(parsed)
                included.add(file)
            }
            // No request is sent, so no callback will clear the flag. It must be cleared here.
            if (events.length() == 0) {
                flushing.set(false)
                return
            }
            val bytes = JSONObject().put("events", events).toString().encodeToByteArray()
            executeProductionRequest(
                HttpRequest("POST", "${ProductionContract.API_ORIGIN}/api/v1/client-events", accessToken, body = bytes),
            ) { answer ->
                try {
                    // A non-2xx answer is the failure its status maps to, as ProductionApi.mapResponse does.
                    val result = (answer as? ApiResult.Success)?.let { mapProductionFailure(it.value.status) }
                        ?.let { ApiResult.Failure(it) } ?: answer
                    when (result) {
                        is ApiResult.Success -> {
                            // Only an accepted batch is deleted.
                            included.forEach(File::delete)
                        }
                        is ApiResult.Failure -> when (result.kind) {
                            // Nothing is lost; try again on the next flush.
                            ApiFailureKind.AuthExpired -> {}
                            ApiFailureKind.RateLimited -> {}
                            ApiFailureKind.Unavailable -> {}
                            // Would fail the same way again, so the batch
                            // is discarded rather than retried forever.
                            ApiFailureKind.Conflict,
                            ApiFailureKind.InvalidResponse,
                            -> included.forEach(File::delete)
                        }
                    }
                } finally {
                    flushing.set(false)
                }
            }
        } catch (e: Exception) {
            // This covers a throw before the callback is registered, which would otherwise leave
            // flushing stuck true.
            flushing.set(false)
        }
    }

    /** Drops the oldest files so the queue never grows past [keep]. */
    private fun prune(dir: File, keep: Int) {
        val files = dir.listFiles { file -> file.isFile }?.sortedBy { it.name } ?: return
        if (files.size <= keep) return
        // With 25 files and keep 19, the oldest 6 are deleted. Any file counts, not only .json
        // files.
        files.take(files.size - keep).forEach(File::delete)
    }

    /** Reads the app version from the package manager and the device facts from [Build]. */
    private fun deviceFacts(app: Context): DeviceFacts {
        val info = runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }.getOrNull()
        val build = info?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of the long version code.
                it.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                it.versionCode
            }
        }?.takeIf { it > 0 }
        return DeviceFacts(
            version = info?.versionName.orEmpty().ifBlank { "unknown" },
            build = build,
            model = Build.MODEL.orEmpty().ifBlank { "unknown" },
            os = Build.VERSION.RELEASE.orEmpty().ifBlank { "unknown" },
        )
    }

    private class DeviceFacts(
        val version: String,
        val build: Int?,
        val model: String,
        val os: String,
    )

    private fun isoUtc(epochMillis: Long): String {
        /**
         * A new formatter is built per call because SimpleDateFormat is not thread-safe.
         * Milliseconds are dropped, so 0 gives "1970-01-01T00:00:00Z".
         */
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date(epochMillis))
    }

    // Device strings are compacted onto one line and capped; an empty result
    // is sent as "unknown", a missing build or screen as JSON null.
    private fun crashRecordJson(record: CrashRecord, facts: DeviceFacts): JSONObject =
        JSONObject()
            .put("event_id", record.eventId)
            .put("kind", record.kind)
            .put("platform", "android")
            .put("client_version", singleLine(facts.version, 64).ifEmpty { "unknown" })
            .put("client_build", facts.build ?: JSONObject.NULL)
            .put("device_model", singleLine(facts.model, 64).ifEmpty { "unknown" })
            .put("os_version", singleLine(facts.os, 32).ifEmpty { "unknown" })
            .put("screen", record.screen ?: JSONObject.NULL)
            .put("exception_type", record.exceptionType)
            .put("message", record.message)
            .put("stack_excerpt", record.stackExcerpt)
            .put("occurred_at", isoUtc(record.occurredAtEpochMillis))
}
