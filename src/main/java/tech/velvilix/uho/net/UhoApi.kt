/*
 * Wraps each backend call in one blocking HTTP exchange. Every public method goes through the
 * private `call`, which adds the bearer token, sends an optional JSON or raw body, reads the reply
 * and turns error codes into exceptions. Only successful replies are returned, and they are parsed
 * into small data classes. Uploads take three steps: chunks are PUT by sequence number,
 * `uploadStatus` reports which sequence numbers the server holds, and `complete` assembles the
 * chunks into a job that `jobStatus` and `transcript` poll. `token` is read again on every
 * request, so a renewed token applies to the next call without a new client.
 */
package tech.velvilix.uho.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import tech.velvilix.uho.BuildConfig

/**
 * Клиент бэкенда приёма записей (BuildConfig.INGEST_BASE). Device-токен берётся из [token] при
 * каждом запросе. Ответы сервера превращаются в исключения по коду: 401/403 — [Unauthorized],
 * 404 — [NotFound], 409 — [Conflict], прочие 4xx — [Rejected], остальное — IOException.
 */
class UhoApi(private val token: () -> String?) {

    /**
     * The base class stays open and extends IOException, so callers can catch every mapped HTTP
     * failure together with network errors, or catch one subclass.
     */
    open class ApiException(message: String) : IOException(message)
    class Unauthorized(message: String) : ApiException(message)
    class NotFound(message: String) : ApiException(message)
    class Conflict(message: String) : ApiException(message)
    class Rejected(message: String) : ApiException(message)

    /**
     * A missing email becomes null, and a missing or zero Telegram id becomes null too, because
     * optString gives "" and optLong gives 0.
     */
    data class Login(val deviceToken: String, val email: String?, val telegramId: Long?, val telegramLinked: Boolean)
    data class UploadStatus(val completed: Boolean, val jobId: Long?, val seqs: Set<Int>)
    data class JobStatus(val status: String, val error: String?)

    fun login(idToken: String, deviceName: String): Login {
        val o = json(call("POST", "/v1/auth/login", JSONObject().put("id_token", idToken).put("device_name", deviceName)))
        return Login(
            deviceToken = o.getString("device_token"),
            email = o.optString("email").takeIf { it.isNotEmpty() },
            telegramId = o.optLong("telegram_id").takeIf { it != 0L },
            telegramLinked = o.optBoolean("telegram_linked"),
        )
    }

    fun logout() {
        call("POST", "/v1/auth/logout")
    }

    fun reportError(payload: JSONObject) {
        call("POST", "/v1/logs", payload)
    }

    /**
     * The chunk goes up as raw bytes with its own content type, not through the JSON overload.
     */
    fun uploadChunk(uploadId: String, seq: Int, bytes: ByteArray) {
        call("PUT", "/v1/uploads/$uploadId/chunks/$seq", bytes, "application/octet-stream")
    }

    /** Собирает запись из кусков на сервере и ставит её в расшифровку; возвращает id задачи. */
    fun complete(uploadId: String, meta: JSONObject, filename: String, totalChunks: Int): Long {
        val body = JSONObject().put("meta", meta).put("filename", filename).put("total_chunks", totalChunks)
        return json(call("POST", "/v1/uploads/$uploadId/complete", body)).getLong("job_id")
    }

    fun uploadStatus(uploadId: String): UploadStatus {
        val o = json(call("GET", "/v1/uploads/$uploadId"))
        // A missing "seqs" array counts as no chunks received, so the caller gets an empty set.
        val seqs = o.optJSONArray("seqs") ?: JSONArray()
        return UploadStatus(
            completed = o.optBoolean("completed"),
            jobId = o.optLong("job_id").takeIf { it != 0L },
            seqs = (0 until seqs.length()).map(seqs::getInt).toSet(),
        )
    }

    fun jobStatus(jobId: Long): JobStatus {
        val o = json(call("GET", "/v1/jobs/$jobId"))
        // An absent or empty "error" field becomes null.
        return JobStatus(o.getString("status"), o.optString("error").takeIf { it.isNotEmpty() })
    }

    /** Текст расшифровки или null, пока сервер его не отдал (202). */
    fun transcript(jobId: Long): String? =
        call("GET", "/v1/jobs/$jobId/transcript").takeIf { it.code == 200 }?.text

    fun sendToTelegram(jobId: Long?) {
        call("POST", "/v1/jobs/$jobId/telegram")
    }

    /**
     * Only 2xx replies reach this holder, because `call` throws for every other code.
     */
    private class Response(val code: Int, val text: String)

    private fun json(r: Response) = JSONObject(r.text)

    /**
     * A null body stays null, so no body is written and no Content-Type is set; otherwise the JSON
     * text is sent as bytes.
     */
    private fun call(method: String, path: String, body: JSONObject? = null) =
        call(method, path, body?.toString()?.toByteArray(), "application/json")

    private fun call(method: String, path: String, body: ByteArray?, type: String): Response {
        val conn = URL(BuildConfig.INGEST_BASE + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            // With no token the request goes out without an Authorization header, and a protected
            // endpoint then answers 401 or 403, which becomes Unauthorized.
            token()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", type)
                // The fixed length lets the connection stream the body without buffering it whole,
                // so `body.size` must match exactly what is written.
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // For codes of 400 and above the body comes from errorStream, which can be null;
            // inputStream would throw for those codes.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // The exception message is at most 200 characters of the server reply; an empty or
            // blank reply gives, for example, "HTTP 500".
            val why = text.take(200).ifBlank { "HTTP $code" }
            when {
                code == 401 || code == 403 -> throw Unauthorized(why)
                code == 404 -> throw NotFound(why)
                code == 409 -> throw Conflict(why)
                // The specific 4xx codes are matched first, so this branch catches only the
                // remaining client errors, such as 400 or 422.
                code in 400..499 -> throw Rejected(why)
                // 5xx and 3xx replies both land here as a plain IOException.
                code !in 200..299 -> throw IOException(why)
            }
            return Response(code, text)
        } finally {
            // The connection is released on success and on every exception thrown above.
            conn.disconnect()
        }
    }

    private companion object {
        /**
         * The same limit applies to connecting and to each read.
         */
        const val TIMEOUT_MS = 30_000
    }
}
