// Stand-in for the ingest backend at BuildConfig.INGEST_BASE (https://ingest.example): signs devices
// in with the issuer's id_token, keeps uploaded chunks, checks them on complete, makes jobs that move
// through transcribing to done, and serves a transcript computed from the uploaded audio (no speech
// recogniser can be had here). It also keeps error reports and Telegram sends.
package tech.velvilix.uho.stubs

import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Ingest {
    class Job(val id: Long, val uploadId: String, val title: String, val audio: ByteArray) {
        var status = "queued"
        var error: String? = null
    }

    val tokens = HashMap<String, String>()          // device token -> e-mail
    val telegram = HashMap<String, Long>()          // e-mail -> linked Telegram id
    val chunks = HashMap<String, MutableMap<Int, ByteArray>>()
    val completed = HashMap<String, Long>()         // upload id -> job id
    val jobs = HashMap<Long, Job>()
    val reports = ArrayList<JSONObject>()
    val telegramSent = ArrayList<Long>()
    /** Calls that this predicate picks are answered 503, as by a flaky network. */
    var fail: (Call) -> Boolean = { false }
    /** "METHOD path" of every call, in order. */
    val log = ArrayList<String>()

    @Synchronized
    fun reset() {
        listOf(tokens, telegram, chunks, completed, jobs).forEach { it.clear() }
        reports.clear(); telegramSent.clear(); log.clear(); fail = { false }
        Https.serve("ingest.example", ::answer)
    }

    /** A device token for [email], as a login would give. */
    @Synchronized
    fun issueToken(email: String): String = "dev-" + UUID.randomUUID().toString().also { tokens["dev-$it"] = email }

    @Synchronized
    fun answer(c: Call): Reply {
        log += "${c.method} ${c.path}"
        if (fail(c)) return Reply(503, "unavailable")
        val p = c.path.removePrefix("/v1/").split('/')
        if (c.method == "POST" && c.path == "/v1/auth/login") {
            val body = JSONObject(c.text)
            val email = Issuer.verify(body.getString("id_token")) ?: return Reply(401, "id_token не принят")
            val tg = telegram[email]
            return json(JSONObject().put("device_token", issueToken(email)).put("email", email)
                .put("telegram_id", tg ?: 0).put("telegram_linked", tg != null))
        }
        val email = tokens[c.bearer] ?: return Reply(401, "unknown device token")
        return when {
            c.path == "/v1/auth/logout" -> { tokens.remove(c.bearer); json(JSONObject()) }
            c.path == "/v1/logs" -> { reports += JSONObject(c.text); json(JSONObject()) }
            p[0] == "uploads" && p.size == 4 && c.method == "PUT" -> {
                val seq = p[3].toInt()
                if (c.body.isEmpty() || seq == 0 && Adts.frames(c.body).isEmpty()) return Reply(422, "не аудио AAC (ADTS)")
                chunks.getOrPut(p[1]) { HashMap() }[seq] = c.body
                json(JSONObject())
            }
            p[0] == "uploads" && p.size == 3 && p[2] == "complete" -> complete(p[1], JSONObject(c.text))
            p[0] == "uploads" && p.size == 2 -> json(JSONObject().put("completed", p[1] in completed)
                .put("job_id", completed[p[1]] ?: 0).put("seqs", JSONArray(chunks[p[1]].orEmpty().keys.sorted())))
            p[0] == "jobs" -> {
                val job = p[1].toLongOrNull()?.let(jobs::get) ?: return Reply(404, "нет такой задачи")
                when (p.getOrNull(2)) {
                    null -> {
                        json(JSONObject().put("status", job.status).put("error", job.error ?: ""))
                            .also { job.status = next(job.status) }
                    }
                    "transcript" -> if (job.status == "done") Reply(200, transcript(job), "text/plain") else Reply(202, "")
                    "telegram" -> if (telegram[email] == null) Reply(409, "Telegram не привязан")
                        else { telegramSent += job.id; json(JSONObject()) }
                    else -> Reply(404, "")
                }
            }
            else -> Reply(404, "")
        }
    }

    private fun complete(uploadId: String, body: JSONObject): Reply {
        completed[uploadId]?.let { return json(JSONObject().put("job_id", it)) }
        val total = body.getInt("total_chunks")
        val parts = chunks[uploadId].orEmpty()
        val missing = (0 until total).filter { it !in parts }
        if (missing.isNotEmpty()) return Reply(409, "не хватает кусков $missing")
        val audio = ByteArrayOutputStream().apply { (0 until total).forEach { write(parts.getValue(it)) } }.toByteArray()
        if (Adts.frames(audio).isEmpty()) return Reply(422, "не аудио AAC (ADTS)")
        val job = Job(jobs.size + 1L, uploadId, body.getJSONObject("meta").optString("title"), audio)
        jobs[job.id] = job
        completed[uploadId] = job.id
        return json(JSONObject().put("job_id", job.id))
    }

    private fun next(status: String) = when (status) {
        "queued" -> "transcribing"
        "transcribing" -> "done"
        else -> status
    }

    /** What can be told of the audio without a recogniser: its frames and length. */
    fun transcript(job: Job): String {
        val frames = Adts.frames(job.audio)
        return "«${job.title}»: ${frames.size} кадров AAC, ${"%.1f".format(java.util.Locale.ROOT, frames.size * 1024 / 16000.0)} с звука, ${job.audio.size} байт"
    }

    private fun json(o: JSONObject) = Reply(200, o.toString())
}

/** ADTS frame headers: sync word 0xFFF and a 13-bit frame length that must chain to the end. */
object Adts {
    fun frames(data: ByteArray): List<Int> {
        val lengths = ArrayList<Int>()
        var i = 0
        while (i + 7 <= data.size) {
            if (data[i].toInt() and 0xFF != 0xFF || data[i + 1].toInt() and 0xF0 != 0xF0) return emptyList()
            val len = (data[i + 3].toInt() and 3 shl 11) or (data[i + 4].toInt() and 0xFF shl 3) or (data[i + 5].toInt() and 0xFF ushr 5)
            if (len < 7) return emptyList()
            lengths += len
            i += len
        }
        return if (i == data.size) lengths else lengths.takeIf { data.size - i < 7 && i > 0 }.orEmpty()
    }
}
