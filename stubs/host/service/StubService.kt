/*
 * Stand-in for the app's own service (https://api.service.example/v1 and https://service.example/v1),
 * which can't be had here: a small HTTPS server on 127.0.0.1:443 that keeps accounts, sessions,
 * challenges, trials, SMS-generation records and bars, membership orders and feedback in memory and
 * answers the paths the app calls. Sign-in and billing are plain stand-ins: sessions are issued for
 * guest, phone and WeChat sign-in, no SMS is sent (the code comes back in the field the app reads),
 * and membership orders stay unpaid. Stub-only paths under /stub/ let runs and tests post a support
 * reply, bar an account or device from SMS generation and list SMS-generation records.
 *
 * The app reaches it unchanged: the JVM gets -Djdk.net.hosts.file=stubs/host/hosts (both names ->
 * 127.0.0.1) and -Djavax.net.ssl.trustStore=<dir>/truststore.p12; the build makes that trust store
 * and the stub's key pair beside it (keystore.p12). Tests and the start call StubService.ensureRunning().
 */
package service

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubService {
    const val PORT = 443
    private const val PASSWORD = "changeit"
    private var server: HttpsServer? = null

    /**
     * Starts the server once per JVM. Robolectric loads a copy of this class in each sandbox, so
     * every copy hands the call to the one in the system class loader, which holds the server and
     * its state. When another JVM already listens on the port, that server is used.
     */
    @JvmStatic
    fun ensureRunning() {
        val system = ClassLoader.getSystemClassLoader()
        if (StubService::class.java.classLoader !== system) {
            system.loadClass(StubService::class.java.name).getMethod("ensureRunning").invoke(null)
            return
        }
        synchronized(this) {
            if (server != null) return
            // Started from a daemon thread, so the server's threads are daemons and never keep the JVM alive.
            var failure: Throwable? = null
            val starter = Thread {
                try {
                    server = start()
                } catch (_: BindException) {
                    System.err.println("service stub: port $PORT is taken, using the server already there")
                } catch (error: Throwable) {
                    failure = error
                }
            }
            starter.isDaemon = true
            starter.start()
            starter.join()
            failure?.let { throw IllegalStateException("service stub did not start", it) }
        }
    }

    private fun start(): HttpsServer {
        val trustStore = System.getProperty("javax.net.ssl.trustStore")
            ?: error("start the JVM with -Djavax.net.ssl.trustStore=<dir>/truststore.p12 (see README)")
        val keys = KeyStore.getInstance("PKCS12")
        File(trustStore).resolveSibling("keystore.p12").inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        // The first provider's TLS: under Robolectric that is Conscrypt, beside which the JDK's own fails.
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        // Builds the provider's TLS tables now, while the providers in place are the ones it was made with.
        tls.createSSLEngine()
        System.setProperty("java.awt.headless", "true")
        return HttpsServer.create(InetSocketAddress("127.0.0.1", PORT), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use(::answer) }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val request = Request(exchange)
        val (status, body) = try {
            synchronized(Accounts) { 200 to route(request) }
        } catch (refusal: Refusal) {
            refusal.retryAfter?.let { exchange.responseHeaders.add("Retry-After", it.toString()) }
            refusal.status to JSONObject().put("error", JSONObject().put("code", refusal.code).put("message", refusal.message))
        } catch (error: Exception) {
            400 to JSONObject().put("error", JSONObject().put("code", "BAD_REQUEST").put("message", "请求无效：${error.message}"))
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The app's service wraps answers in {data}; the feedback endpoint and the stub-only paths answer bare. */
    private fun route(request: Request): JSONObject {
        val path = request.path
        if (path == "/stub/sms-generation") return Usage.smsGenerations(request)
        if (path == "/stub/sms-generation/blocks") return Usage.block(request)
        if (path == "/v1/feedback" || path.startsWith("/stub/")) return Feedback.route(request)
        val data = when {
            path.startsWith("/v1/trials/") || path.startsWith("/v1/sms-generation/") ||
                path.startsWith("/v1/membership/") -> Usage.route(request)
            path == "/v1/feedback/status" -> Feedback.status(Accounts.caller(request))
            else -> Accounts.route(request)
        }
        return JSONObject().put("data", data)
    }
}

/** An answer other than 200, sent as {error:{code,message}}. */
class Refusal(val status: Int, val code: String, message: String, val retryAfter: Int? = null) : Exception(message)

class Request(exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val token: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val idempotencyKey: String? = exchange.requestHeaders.getFirst("Idempotency-Key")
    val contentType: String = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
    val bytes: ByteArray = exchange.requestBody.readBytes()
    val json: JSONObject by lazy { if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes)) }

    fun text(name: String): String = json.optString(name).takeIf { json.has(name) && !json.isNull(name) }
        ?: throw Refusal(400, "INVALID_FIELD", "缺少字段 $name")
}

internal fun notFound(request: Request): Nothing =
    throw Refusal(404, "NOT_FOUND", "接口不存在：${request.method} ${request.path}")

internal fun jsonArray(values: Iterable<Any>) = JSONArray().apply { values.forEach { put(it) } }
