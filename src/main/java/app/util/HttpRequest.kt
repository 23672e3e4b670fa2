package app.util

import android.os.AsyncTask
import app.core.SyLog
import java.io.UnsupportedEncodingException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * The app's HTTP client over HttpURLConnection. With params (or a ready query) the request is a
 * form-encoded POST in the given encoding, without them a GET. Requests to the app's own server
 * share the session cookies; external ones neither send nor keep them.
 */
open class HttpRequest @JvmOverloads constructor(
    private val url: String,
    private var params: RequestParams? = null,
    private val encoding: String = "UTF-8"
) {
    constructor(url: String, query: String) : this(url) { this.query = query }

    private var query: String? = null
    private var body: String? = null
    private var external = false
    private val headers = LinkedHashMap<String, String>()
    private var connectTimeout = 10000
    private var readTimeout = 10000
    private var sslFactory: SSLSocketFactory? = null

    var responseCode = -1
        private set
    var responseBody: String? = null
        private set
    val isSuccess: Boolean get() = responseCode in 200..299

    fun getUrl(): String = url
    fun getParams(): RequestParams? = params
    fun setParams(value: RequestParams?) { params = value }
    fun getEncoding(): String = encoding
    fun addHeader(name: String, value: String) { headers[name] = value }
    fun markExternal() { external = true }
    fun setConnectTimeout(ms: Int) { connectTimeout = ms }
    fun setReadTimeout(ms: Int) { readTimeout = ms }
    fun setTimeout(ms: Int) { connectTimeout = ms; readTimeout = ms }

    /** HTTPS requests use the given socket factory, or the default one the process trusts. */
    @JvmOverloads
    fun setupSsl(factory: SSLSocketFactory? = null) {
        sslFactory = factory ?: HttpsURLConnection.getDefaultSSLSocketFactory()
    }

    /** Builds the form body; false stops the send. Subclasses add headers and params first. */
    open fun prepare(): Boolean {
        if (url.isBlank()) return false
        return try {
            body = query ?: params?.toQueryString(encoding)
            true
        } catch (e: UnsupportedEncodingException) {
            SyLog.warnWithTag(logTag, "encoding fail: $encoding")
            false
        }
    }

    /**
     * Sends the request and reads the answer. False when it cannot be sent, fails on the way or
     * the given task was cancelled meanwhile; an HTTP error status still returns true.
     */
    @JvmOverloads
    fun send(task: AsyncTask<*, *, *>? = null): Boolean {
        if (task?.isCancelled == true || !prepare()) return false
        var conn: HttpURLConnection? = null
        try {
            val uri = URI(url)
            val c = URL(url).openConnection() as HttpURLConnection
            conn = c
            if (c is HttpsURLConnection) sslFactory?.let { c.sslSocketFactory = it }
            c.connectTimeout = connectTimeout
            c.readTimeout = readTimeout
            c.useCaches = false
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (!external) {
                session.cookies.get(uri, c.requestProperties).forEach { (k, v) ->
                    if (v.isNotEmpty()) c.setRequestProperty(k, v.joinToString("; "))
                }
            }
            SyLog.debugWithTag(logTag, "request: $url")
            body?.let {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=$encoding")
                c.outputStream.use { out -> out.write(it.toByteArray(charset(encoding))) }
            }
            responseCode = c.responseCode
            if (!external) session.cookies.put(uri, c.headerFields)
            val stream = if (responseCode >= 400) c.errorStream else c.inputStream
            responseBody = stream?.use { String(it.readBytes(), charset(encoding)) }
            SyLog.debugWithTag(logTag, "response($responseCode): $responseBody")
        } catch (e: Exception) {
            SyLog.warnWithTag(logTag, "request fail: $url ($e)")
            return false
        } finally {
            conn?.disconnect()
        }
        return task?.isCancelled != true
    }

    /** Form parameters in insertion order; putting a key again replaces its value. */
    class RequestParams @JvmOverloads constructor(private val encoding: String = "UTF-8") {
        private val entries = ArrayList<Pair<String, String>>()

        /** index -1 appends, otherwise the entry is inserted there. */
        @JvmOverloads
        fun put(key: String, value: Any?, index: Int = -1) {
            entries.removeAll { it.first == key }
            val entry = key to (value?.toString() ?: "")
            if (index in 0..entries.size) entries.add(index, entry) else entries.add(entry)
        }

        @JvmOverloads
        @Throws(UnsupportedEncodingException::class)
        fun toQueryString(enc: String = encoding): String = entries.joinToString("&") {
            URLEncoder.encode(it.first, enc) + "=" + URLEncoder.encode(it.second, enc)
        }

        override fun toString(): String = entries.joinToString("&") { "${it.first}=${it.second}" }
    }

    /** Cookies of the app's own server, kept across requests until reset. */
    class Session {
        val cookies = CookieManager(null, CookiePolicy.ACCEPT_ALL)
        fun reset() { cookies.cookieStore.removeAll() }
    }

    companion object {
        private var logTag = "HttpRequest"
        @JvmField
        val session = Session()

        @JvmStatic
        fun setLogTag(tag: String) { logTag = tag }
    }
}
