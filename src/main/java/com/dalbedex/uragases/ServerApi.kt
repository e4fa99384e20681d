/*
 * Sends the app's requests to one backend over HttpURLConnection on the IO dispatcher, and turns
 * each reply into a JSONObject or a RemoteApiException. GET replies other than sync_down are kept
 * for 1.5 seconds per full URL. A stripe of mutexes makes identical GETs wait, so a later one can
 * reuse the earlier one's stored body. A successful POST bumps a counter and empties that store,
 * so the next GET goes to the server, and a GET compares the counter to drop a reply that raced
 * such a write. Both paths share readBody and parseServerResponse.
 */
package com.dalbedex.uragases

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ServerApi {
    private const val MAX_GET_ATTEMPTS = 2
    private const val MAX_POST_ATTEMPTS = 1
    private const val SHORT_GET_CACHE_MS = 1_500L
    /**
     * A URL always maps to the same one of these 16 locks, so identical GETs run one at a time
     * while unrelated URLs mostly proceed in parallel.
     */
    private val getLocks = Array(16) { Mutex() }
    /**
     * Keyed by the full URL including its query, so the same action with different parameters gets
     * its own entry.
     */
    private val recentGets = ConcurrentHashMap<String, CachedGet>()
    /**
     * Only compared for change by get, never used as an amount.
     */
    private val successfulPosts = AtomicInteger()

    /**
     * storedAt comes from elapsedRealtime, so the age check is unaffected by wall-clock changes.
     */
    private data class CachedGet(val storedAt: Long, val body: String)

    // The backend's address; the system property uragases.api.url points the app at another server.
    private fun apiUrl(): String = System.getProperty("uragases.api.url") ?: "https://app.service.example/api.php"

    private fun readBody(conn: HttpURLConnection): String {
        val code = conn.responseCode
        val stream = if (code in 200..299) {
            conn.inputStream
        } else {
            conn.errorStream
        }
        // errorStream can be null, and that case yields an empty body instead of an exception.
        return stream?.bufferedReader()?.use { it.readText() } ?: ""
    }

    private fun paramsToQuery(params: Map<String, String>): String {
        return params.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
    }

    /**
     * A 200 whose status field says error also fails. The server's retryable flag overrides the
     * default of retrying only 5xx, and the message falls back from error to message to "HTTP
     * code".
     */
    private fun parseServerResponse(conn: HttpURLConnection, body: String): JSONObject {
        val code = conn.responseCode
        val json = try {
            // A blank body becomes an empty object, so a 2xx with no content succeeds.
            if (body.isBlank()) JSONObject() else JSONObject(body)
        } catch (e: Exception) {
            // An unparseable body is retryable only for 5xx, so a garbled 4xx stops the GET
            // retries at once.
            throw RemoteApiException(
                retryable = code >= 500,
                httpCode = code,
                message = "HTTP $code: respuesta no JSON"
            )
        }

        val isBusiness = json.optString("status", "").equals("error", ignoreCase = true)
        if (code !in 200..299 || isBusiness) {
            throw RemoteApiException(
                errorCode = json.optString("error_code", ""),
                retryable = json.optBoolean("retryable", code >= 500),
                missingDependency = json.optString("missing_dependency", ""),
                httpCode = code,
                message = json.optString("error", json.optString("message", "HTTP $code"))
            )
        }
        return json
    }

    suspend fun get(action: String, params: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        val moduleParams = mutableMapOf("action" to action)
        moduleParams.putAll(params)
        val query = paramsToQuery(moduleParams)
        val url = "${apiUrl()}?$query"
        // Masking clears the sign bit so the index is never negative: a hashCode of -5 becomes
        // 2147483643, and 2147483643 % 16 = 11.
        val lock = getLocks[(url.hashCode() and Int.MAX_VALUE) % getLocks.size]
        lock.withLock {
            val now = SystemClock.elapsedRealtime()
            // sync_down is never served from the cache nor written to it.
            if (action != "sync_down") {
                recentGets[url]?.takeIf { now - it.storedAt <= SHORT_GET_CACHE_MS }?.let {
                    // Each hit parses a fresh JSONObject, so callers never share one mutable
                    // object.
                    return@withContext JSONObject(it.body)
                }
            }

            // A reply to a request sent before a successful POST is not kept once that POST has
            // emptied the cache. It is stored first and the count read after, so a POST counted
            // in between still has its clear reach the body.
            val postsAtStart = successfulPosts.get()
            var lastError: Exception? = null
            repeat(MAX_GET_ATTEMPTS) { attempt ->
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    // ping fails fast and sync_down gets a long read window; other actions use 8 s
                    // to connect and 20 s to read.
                    connectTimeout = if (action == "ping") 4_000 else 8_000
                    readTimeout = when (action) {
                        "ping" -> 5_000
                        "sync_down" -> 45_000
                        else -> 20_000
                    }
                    setRequestProperty("Accept", "application/json")
                    useCaches = false
                }
                try {
                    val body = readBody(conn)
                    val json = parseServerResponse(conn, body)
                    // Only bodies up to 524,288 characters are cached, and past 256 entries the
                    // whole map is dropped instead of evicting one.
                    if (action != "sync_down" && body.length <= 524_288) {
                        if (recentGets.size > 256) recentGets.clear()
                        recentGets[url] = CachedGet(SystemClock.elapsedRealtime(), body)
                        if (successfulPosts.get() != postsAtStart) recentGets.remove(url)
                    }
                    return@withContext json
                } catch (e: Exception) {
                    lastError = e
                    // A non-retryable server verdict ends the loop at once. I/O errors and
                    // retryable verdicts get a second attempt after 250 × (0 + 1) = 250 ms.
                    if (e is RemoteApiException && !e.retryable) {
                        throw e
                    }
                    if (attempt < MAX_GET_ATTEMPTS - 1) {
                        delay(250L * (attempt + 1))
                    }
                } finally {
                    conn.disconnect()
                }
            }
            // Once both attempts fail, only the last error's message survives, in a plain
            // Exception.
            throw Exception(lastError?.message ?: "Sin conexión estable")
        }
    }

    suspend fun post(action: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // Serialized once, so the fixed length set below matches the bytes written.
        val bytes = payload.toString().toByteArray(Charsets.UTF_8)

        var lastError: Exception? = null
        // With MAX_POST_ATTEMPTS at 1 the loop runs once and the delay below is never reached;
        // raising it would resend the same payload.
        repeat(MAX_POST_ATTEMPTS) { attempt ->
            val query = paramsToQuery(mapOf("action" to action))
            val url = "${apiUrl()}?$query"

            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12_000
                readTimeout = 60_000
                doOutput = true
                setFixedLengthStreamingMode(bytes.size)
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                useCaches = false
            }
            try {
                conn.outputStream.use {
                    it.write(bytes)
                    it.flush()
                }

                val body = readBody(conn)

                val out = parseServerResponse(conn, body)
                // The counter rises before the clear, so a GET that stores its body after this
                // clear still sees the changed count and removes its entry.
                successfulPosts.incrementAndGet()
                recentGets.clear()
                return@withContext out
            } catch (e: Exception) {
                lastError = e
                if (e is RemoteApiException && !e.retryable) {
                    throw e
                }
                if (attempt < MAX_POST_ATTEMPTS - 1) {
                    delay(300L * (attempt + 1))
                }
            } finally {
                conn.disconnect()
            }
        }
        // The failure keeps its type, so a caller can tell an unreachable server from a rejection.
        throw lastError ?: Exception("Sin conexión estable")
    }
}
