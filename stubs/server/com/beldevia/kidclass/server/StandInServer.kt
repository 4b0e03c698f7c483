// Stands in for the app's backend, which cannot be had: an in-process HTTPS server on
// 127.0.0.1:443 answering for the API host and the two media hosts (names from stubs/server/hosts,
// certificate from stubs/server/tls.p12, made once with keytool: a throwaway CA signed the
// server key for the three names; the CA's certificate sits beside it as the trusted entry).
package com.beldevia.kidclass.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** One running stand-in: the data of stubs/server/catalog.json and all state in memory. */
class StandInServer private constructor(root: File) {
    val catalog = StandInCatalog.load(root)
    val backend = StandInBackend(catalog, ::log)
    // Listens where the hosts file points the API host (127.0.0.1 as committed).
    private val address = InetAddress.getByName(StandInCatalog.API_HOST)
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(address, 443), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(root, "tls.p12").inputStream().use { load(it, PASSWORD) }
        }
        // Default providers: under Robolectric that is Conscrypt, as for the app's own connections.
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newFixedThreadPool(4) { Thread(it, "stand-in-server").apply { isDaemon = true } }
        server.createContext("/") { exchange -> answer(exchange) }
    }

    /** The last sign-in code issued for [phone] (+86…), as the log line shows it. */
    fun lastCode(phone: String): String? = backend.lastCode(phone)

    private fun answer(exchange: HttpExchange) {
        val call = Call(exchange)
        val reply = try {
            backend.handle(call)
        } catch (failure: Failure) {
            failure.reply()
        } catch (error: Throwable) {
            Failure(500, "INTERNAL", error.toString()).reply()
        }
        log("${call.method} ${call.host}${exchange.requestURI.rawPath} -> ${reply.status}")
        exchange.use {
            // No keep-alive: a restarted stand-in never meets a stale pooled connection.
            it.responseHeaders.add("Connection", "close")
            reply.type?.let { type -> it.responseHeaders.add("Content-Type", type) }
            reply.headers.forEach { (name, value) -> it.responseHeaders.add(name, value) }
            // A HEAD answer names the length of the body it leaves out.
            if (call.method == "HEAD" && reply.body.isNotEmpty()) it.responseHeaders.add("Content-Length", reply.body.size.toString())
            val empty = reply.body.isEmpty() || call.method == "HEAD" || reply.status == 204
            it.sendResponseHeaders(reply.status, if (empty) -1 else reply.body.size.toLong())
            if (!empty) it.responseBody.write(reply.body)
        }
    }

    private fun log(line: String) = println("[stand-in] $line")

    companion object {
        private val PASSWORD = "standin".toCharArray()
        private const val RUNNING = "com.beldevia.kidclass.server.running"
        private var current: StandInServer? = null

        /**
         * Starts the stand-in once per class loader and returns it; later calls return the same
         * one with its state. A copy started from another class loader (another Robolectric
         * sandbox) is stopped first, since only one can hold port 443.
         */
        @JvmStatic
        @Synchronized
        fun start(): StandInServer = current ?: run {
            (System.getProperties()[RUNNING] as? HttpServer)?.stop(0)
            // The hosts file lives beside the data, so its setting also names the data folder.
            val root = System.getProperty("jdk.net.hosts.file")?.let { File(it).parentFile } ?: File("stubs/server")
            StandInServer(root).also {
                it.server.start()
                System.getProperties()[RUNNING] = it.server
                current = it
                it.log("listening on ${it.address.hostAddress}:443 for ${StandInCatalog.API_HOST} and the media hosts")
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            start()
            Thread.currentThread().join()
        }
    }
}

/** One request as the backend sees it. */
class Call(exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val host: String = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
    val headers = exchange.requestHeaders
    val body: String = exchange.requestBody.use { it.readBytes() }.decodeToString()

    fun header(name: String): String? = headers.getFirst(name)

    fun json(): JSONObject = try {
        JSONObject(body)
    } catch (_: Exception) {
        throw Failure(400, "INVALID_JSON", "请求内容不是 JSON 对象")
    }

    private fun decode(text: String) = URLDecoder.decode(text, Charsets.UTF_8)
}

class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val type: String? = null,
    val headers: Map<String, String> = emptyMap(),
)

/** An error answer in the backend's envelope: {"error": {"code", "message", "request_id"}}. */
class Failure(val status: Int, val code: String, message: String) : Exception(message) {
    fun reply(): Reply = jsonReply(
        status,
        obj("error" to obj("code" to code, "message" to message, "request_id" to "req-" + randomToken(16))),
    )
}

fun jsonReply(status: Int, body: Any): Reply =
    Reply(status, body.toString().encodeToByteArray(), "application/json; charset=utf-8")

/** A JSON object whose null values are written as JSON null (org.json would drop the key). */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

fun array(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }
