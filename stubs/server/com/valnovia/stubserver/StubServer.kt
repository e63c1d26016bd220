// Stand-in for the app's REST server, for tests and local runs: HTTPS on 127.0.0.1:443 over an in-memory store.
package com.valnovia.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The server. Every host name the app calls resolves to 127.0.0.1 (hosts file) and lands here; the Host header
 * is ignored. Under Robolectric call [start] from a @Before (Conscrypt is installed only inside the sandbox),
 * then [reset] for a known state.
 */
object StubServer {
    /** System property holding the running HttpsServer, so a server started in another sandbox can be replaced. */
    private const val RUNNING = "stubserver.running"
    /** 443; -Dstub.port=N moves it (e.g. for a run without root; the app's URLs have no port, so tests keep 443). */
    val port: Int get() = Integer.getInteger("stub.port", 443)

    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    /** Requests and store changes run under this lock. */
    val lock = Any()

    @Volatile
    private var data: JSONObject? = null

    /** The in-memory store: the seed (see seed.json) plus every change made through the API. */
    val store: JSONObject get() = data ?: run { reset(); data!! }

    /** Uploaded files and generated seed images, by file name (served under /uploads/<tenant>/small|large/). */
    val uploads: MutableMap<String, Upload> = ConcurrentHashMap()

    /** "METHOD /path?query" of every request since the last reset. */
    val requests = ConcurrentLinkedQueue<String>()

    /** Raw 200 answers by "METHOD /path" (e.g. "GET /api/options"), sent instead of the API's; reset() clears them. */
    val rawAnswers: MutableMap<String, String> = ConcurrentHashMap()

    /** Items per page of the paginated lists. */
    @Volatile
    var pageSize = 10

    /** The date the seed's relative dates ("@today", "@month+1/05") count from; null = the real today. */
    @Volatile
    var fixedToday: LocalDate? = null

    private val uploadSeq = AtomicInteger()

    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) {
            if (System.getProperties()[RUNNING] === server) return
            stop() // replaced meanwhile by a server started in another sandbox
        }
        store // loads the seed on first use
        val storePath = System.getProperty("javax.net.ssl.trustStore")
            ?: throw IllegalStateException("stub server: -Djavax.net.ssl.trustStore (the PKCS12 with the server key) is not set")
        val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "").toCharArray()
        val ks = KeyStore.getInstance("PKCS12", "SUN")
        FileInputStream(storePath).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        kmf.init(ks, pass)
        // Robolectric puts Conscrypt first; the JDK's own TLS then fails inside the sandbox, so use Conscrypt there.
        val ctx = if (Security.getProvider("Conscrypt") != null) SSLContext.getInstance("TLS", "Conscrypt")
                  else SSLContext.getInstance("TLS")
        ctx.init(kmf.keyManagers, null, null)

        // A server left running by this class in another class loader (another Robolectric sandbox) gives way.
        System.getProperties()[RUNNING]?.let { old ->
            try { (old as? HttpServer)?.stop(0) } catch (e: Exception) { }
            System.getProperties().remove(RUNNING)
        }
        val s = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        } catch (e: BindException) {
            throw IllegalStateException("stub server: cannot bind 127.0.0.1:$port (${e.message})", e)
        }
        s.httpsConfigurator = HttpsConfigurator(ctx)
        s.createContext("/") { ex -> handle(ex) }
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = ex
        s.start()
        server = s
        executor = ex
        System.getProperties()[RUNNING] = s
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.let { s ->
            s.stop(0)
            if (System.getProperties()[RUNNING] === s) System.getProperties().remove(RUNNING)
        }
        executor?.shutdownNow()
        server = null
        executor = null
    }

    val isRunning: Boolean get() = server != null

    /** Reloads the store from the seed: the seed's data, tokens and configs; uploads, tokens and the log are dropped. */
    @JvmStatic
    fun reset() {
        synchronized(lock) {
            val seed = StubSeed.load(today())
            if (!seed.has("tokens")) seed.put("tokens", JSONObject())
            uploads.clear()
            uploadSeq.set(0)
            for (name in StubSeed.imageNames(seed)) uploads[name] = Upload(name, "image/png", Png.forName(name))
            requests.clear()
            rawAnswers.clear()
            data = seed
        }
    }

    // ---- accessors for tests ----

    fun today(): LocalDate = fixedToday ?: LocalDate.now()

    fun now(): String = LocalDateTime.of(today(), LocalDateTime.now().toLocalTime())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /** The `mobile_version` sent by login and /api/configs; set an unsupported one (e.g. "0.1") to test the update dialog. */
    var mobileVersion: String
        get() = synchronized(lock) { configs().optString("mobile_version", "") }
        set(value) { synchronized(lock) { configs().put("mobile_version", value) } }

    var supportEmail: String
        get() = synchronized(lock) { configs().optString("mobile_support_email", "") }
        set(value) { synchronized(lock) { configs().put("mobile_support_email", value) } }

    val tenant: String get() = store.optString("tenant", "")

    /** The records of one collection ("users", "groups", "children", "parents", "activity_types", "activities",
     *  "absences", "options", "tasks", "posts", "events", "notifications"); live objects, change them under [lock]. */
    fun records(collection: String): List<JSONObject> = store.optJSONArray(collection).objects()

    fun record(collection: String, id: Int): JSONObject? = records(collection).firstOrNull { it.optInt("id") == id }

    /** The user whose username or e-mail is [login]. */
    fun user(login: String): JSONObject? = records("users").firstOrNull {
        it.optString("username").equals(login, true) || it.optString("email").equals(login, true)
    }

    /** A new live token for the user (for tests that put a logged-in user straight into the app's database). */
    fun tokenFor(userId: Int): String = synchronized(lock) {
        val token = java.util.UUID.randomUUID().toString().replace("-", "")
        store.getJSONObject("tokens").put(token, userId)
        token
    }

    fun tokenFor(login: String): String =
        tokenFor(user(login)?.optInt("id") ?: throw IllegalArgumentException("no user $login"))

    internal fun configs(): JSONObject =
        store.optJSONObject("configs") ?: JSONObject().also { store.put("configs", it) }

    /** Keeps an uploaded file under a new unique name and returns that name. */
    internal fun keep(file: Upload): String {
        val base = file.fileName.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "image.jpg" }
        val name = "u${uploadSeq.incrementAndGet()}-$base"
        val type = if (file.contentType.startsWith("image/")) file.contentType else guessType(name)
        uploads[name] = Upload(name, type, file.bytes)
        return name
    }

    internal fun guessType(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val res: Res = try {
            val req = readRequest(ex)
            requests.add("${req.method} ${ex.requestURI}")
            rawAnswers["${req.method} ${req.path}"]?.let { Res(200, it.toByteArray(), "text/html; charset=utf-8") }
                ?: synchronized(lock) { StubApi.route(req) }
        } catch (e: ApiError) {
            Res.json(e.code, e.body)
        } catch (e: Exception) {
            Res.json(500, JSONObject().put("message", "Server error: $e"))
        }
        try {
            ex.responseHeaders.add("Content-Type", res.type)
            ex.sendResponseHeaders(res.code, if (res.body.isEmpty()) -1 else res.body.size.toLong())
            if (res.body.isNotEmpty()) ex.responseBody.write(res.body)
        } finally {
            ex.close()
        }
    }

    private fun readRequest(ex: HttpExchange): Req {
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val form = ArrayList<Pair<String, String>>()
        val files = LinkedHashMap<String, Upload>()
        when {
            type.startsWith("multipart/form-data", true) ->
                parseMultipart(body, boundary(type), form, files)
            type.startsWith("application/json", true) && body.isNotEmpty() -> {
                val o = JSONObject(String(body, Charsets.UTF_8))
                val keys = o.keys()
                while (keys.hasNext()) { val k = keys.next(); form.add(k to o.opt(k).toString()) }
            }
            body.isNotEmpty() -> form.addAll(parsePairs(String(body, Charsets.UTF_8)))
        }
        return Req(ex.requestMethod.uppercase(), ex.requestURI.path ?: "/", parsePairs(ex.requestURI.rawQuery),
            form, files, ex.requestHeaders.getFirst("token"))
    }

    /** key=value&key&... ; a bare key (Fuel's form for an empty value) gives "". */
    internal fun parsePairs(s: String?): List<Pair<String, String>> =
        if (s.isNullOrEmpty()) emptyList()
        else s.split('&').filter { it.isNotEmpty() }.map {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        }

    private fun decode(s: String): String =
        try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { s }

    private fun boundary(contentType: String): String {
        val b = contentType.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=", true) }
            ?: fail(400, "multipart body without boundary")
        return b.substring("boundary=".length).trim('"')
    }

    private fun parseMultipart(body: ByteArray, boundary: String, form: MutableList<Pair<String, String>>,
                               files: MutableMap<String, Upload>) {
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val nextDelim = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        var pos = indexOf(body, delim, 0)
        if (pos < 0) fail(400, "malformed multipart body")
        pos += delim.size
        while (pos + 1 < body.size && !(body[pos] == DASH && body[pos + 1] == DASH)) {
            if (body[pos] == CR && body[pos + 1] == LF) pos += 2
            val headEnd = indexOf(body, HEAD_END, pos)
            if (headEnd < 0) fail(400, "malformed multipart part")
            val headers = String(body, pos, headEnd - pos, Charsets.UTF_8).split("\r\n")
            val start = headEnd + HEAD_END.size
            val end = indexOf(body, nextDelim, start)
            if (end < 0) fail(400, "unterminated multipart part")
            val data = body.copyOfRange(start, end)
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition:", true) } ?: ""
            val partType = headers.firstOrNull { it.startsWith("Content-Type:", true) }
                ?.substringAfter(':')?.trim() ?: ""
            val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition.substringAfter(':'))?.groupValues?.get(1) ?: ""
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (fileName != null) files[name] = Upload(fileName, partType, data)
            else form.add(name to String(data, Charsets.UTF_8))
            pos = end + nextDelim.size
        }
    }

    private const val CR: Byte = 13
    private const val LF: Byte = 10
    private const val DASH: Byte = 45
    private val HEAD_END = byteArrayOf(CR, LF, CR, LF)

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        var i = from
        val last = data.size - pattern.size
        while (i <= last) {
            var j = 0
            while (j < pattern.size && data[i + j] == pattern[j]) j++
            if (j == pattern.size) return i
            i++
        }
        return -1
    }
}

/** One request: query and form (urlencoded or multipart text parts) as ordered pairs, multipart files by part name. */
class Req(
    val method: String,
    val path: String,
    val query: List<Pair<String, String>>,
    val form: List<Pair<String, String>>,
    val files: Map<String, Upload>,
    val token: String?
) {
    fun q(name: String): String? = query.lastOrNull { it.first == name }?.second
    fun f(name: String): String? = form.lastOrNull { it.first == name }?.second
}

class Res(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8") {
    companion object {
        fun json(code: Int, value: Any): Res = Res(code, value.toString().toByteArray(Charsets.UTF_8))
    }
}
