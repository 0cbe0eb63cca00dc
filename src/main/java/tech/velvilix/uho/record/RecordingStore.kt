package tech.velvilix.uho.record

import android.content.Context
import android.util.Log
import java.io.File
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Almacén de grabaciones en disco: una carpeta por uploadId con el audio, el meta.json y,
 * si la hay, la transcripción.
 */
class RecordingStore(context: Context) {

    private val root = File(context.filesDir, "recordings")

    /**
     * Creating the folder is a side effect: even a lookup of an unknown id leaves an empty
     * directory behind. list() skips it because read() finds no meta.json there.
     */
    fun dir(uploadId: String): File = File(root, uploadId).apply { mkdirs() }
    fun audioFile(uploadId: String): File = File(dir(uploadId), "audio.aac")
    private fun metaFile(uploadId: String): File = File(dir(uploadId), "meta.json")

    fun create(title: String): Recording {
        val recording = Recording(
            uploadId = newUploadId(),
            title = title,
            startedAt = System.currentTimeMillis() / 1000,
        )
        // The meta is written before the empty audio file is created, so the recording is listable
        // from the start.
        save(recording)
        audioFile(recording.uploadId).createNewFile()
        return recording
    }

    fun get(uploadId: String): Recording? = synchronized(LOCK) { read(uploadId) }

    /**
     * A missing or unreadable root gives an empty list. Folders whose meta cannot be read are
     * skipped. The newest recordings come first.
     */
    fun list(): List<Recording> = synchronized(LOCK) {
        (root.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .mapNotNull { read(it.name) }
            .sortedByDescending { it.startedAt }
    }

    /**
     * Mutación atómica. El bloque se evalúa BAJO el lock, así que recibe siempre la versión más
     * reciente y devuelve la siguiente.
     */
    fun update(uploadId: String, mutate: (Recording) -> Recording): Recording? =
        synchronized(LOCK) {
            val current = read(uploadId) ?: return null
            val next = mutate(current)
            write(next)
            next
        }

    fun save(recording: Recording) = synchronized(LOCK) { write(recording) }

    /** Borra la grabación ENTERA: su carpeta con audio, metadatos y transcripción. */
    fun delete(uploadId: String) = synchronized(LOCK) {
        // The path is built directly rather than through dir(), which would recreate the folder
        // just before deleting it.
        File(root, uploadId).deleteRecursively()
    }

    /** Grabaciones cuya subida no terminó ni fue rechazada. */
    fun pending(): List<Recording> = list().filter { !it.uploadFinished && !it.uploadRejected }

    /**
     * Retención del audio: borra los audio.aac de grabaciones ya SUBIDAS cuyo plazo de
     * [AUDIO_RETENTION_SEC] se cumplió. SOLO el audio: los metadatos y la transcripción quedan.
     * Las grabaciones que no terminaron de subirse no se tocan.
     *
     * @return cuántos ficheros de audio se borraron.
     */
    fun sweepExpiredAudio(now: Long = System.currentTimeMillis() / 1000): Int {
        var freed = 0
        synchronized(LOCK) {
            // list() takes LOCK again; JVM monitors are reentrant, so this does not block.
            for (r in list()) {
                if (!r.uploadFinished) continue
                val audio = audioFile(r.uploadId)
                if (!audio.exists()) continue
                // Sin uploadedAt (metadatos antiguos) el plazo cuenta desde la última modificación del fichero.
                val deadline = (r.uploadedAt ?: (audio.lastModified() / 1_000L)) +
                    AUDIO_RETENTION_SEC
                if (now < deadline) continue
                if (audio.delete()) {
                    freed += 1
                    Log.i(TAG, "retention: dropped audio of ${r.uploadId}")
                }
            }
        }
        return freed
    }

    /**
     * Prepara la grabación para subirse de cero con un identificador NUEVO: la carpeta se
     * renombra y se conservan el audio, el título y los datos de la grabación; el estado de la
     * subida anterior se descarta.
     *
     * @return la grabación con su nuevo identificador, o null si no existe, no tiene audio o no
     *         se pudo renombrar la carpeta.
     */
    fun restartUpload(uploadId: String): Recording? = synchronized(LOCK) {
        val old = read(uploadId) ?: return null
        val audio = audioFile(uploadId)
        val bytes = if (audio.exists()) audio.length() else 0L
        // A missing audio file and an empty one are both treated as having nothing to re-send.
        if (bytes == 0L) return null

        val fresh = newUploadId()
        // The rename happens before any write, so a failure leaves the old folder and its meta
        // untouched. The transcript and transcriptJobId travel with the folder.
        if (!File(root, uploadId).renameTo(File(root, fresh))) {
            Log.w(TAG, "restart: could not rename $uploadId → $fresh")
            return null
        }

        // Todo el estado de la subida anterior se reinicia.
        val revived = old.copy(
            uploadId = fresh,
            finalized = true,
            uploadedSeqs = emptySet(),
            jobId = null,
            uploadedAt = null,
            serverStatus = null,
            lastError = null,
        )
        // After the rename, dir(fresh) already exists, so this writes inside the moved folder.
        write(revived)
        Log.i(TAG, "restart: $uploadId → $fresh, ${bytes} bytes to re-send")
        return revived
    }

    /**
     * Segundos que le quedan al audio local antes de que lo borre la retención (nunca menos de 0).
     *
     * Devuelve null si no hay audio o si la grabación aún no se subió: sin uploadedAt no hay plazo.
     */
    fun audioExpiresInSec(recording: Recording, now: Long = System.currentTimeMillis() / 1000): Long? {
        val audio = audioFile(recording.uploadId)
        if (!audio.exists() || audio.length() == 0L) return null
        val uploadedAt = recording.uploadedAt ?: return null
        // For example, uploadedAt = 1000 and now = 1210000 give 600; any time past the deadline
        // gives 0.
        return (uploadedAt + AUDIO_RETENTION_SEC - now).coerceAtLeast(0L)
    }

    private fun read(uploadId: String): Recording? {
        val meta = metaFile(uploadId)
        if (!meta.exists()) return null
        return try {
            val o = JSONObject(meta.readText())
            val seqs = o.optJSONArray("uploaded_seqs") ?: JSONArray()
            // write() stores absent values as 0 or an empty string, so here 0 and "" are read back
            // as null. A real jobId of 0 would therefore be lost.
            Recording(
                uploadId = o.getString("upload_id"),
                title = o.optString("title"),
                startedAt = o.optLong("started_at"),
                durationSec = o.optInt("duration_sec"),
                finalized = o.optBoolean("finalized"),
                uploadedSeqs = (0 until seqs.length()).map(seqs::getInt).toSet(),
                jobId = o.optLong("job_id").takeIf { it != 0L },
                uploadedAt = o.optLong("uploaded_at").takeIf { it != 0L },
                serverStatus = o.optString("server_status").takeIf { it.isNotEmpty() },
                lastError = o.optString("last_error").takeIf { it.isNotEmpty() },
                hasTranscript = transcriptFile(uploadId).exists(),
                transcriptJobId = o.optLong("transcript_job_id").takeIf { it != 0L },
            )
        } catch (t: Throwable) {
            Log.w(TAG, "unreadable meta for $uploadId", t)
            null
        }
    }

    private fun write(recording: Recording) {
        val json = JSONObject()
            .put("upload_id", recording.uploadId)
            .put("title", recording.title)
            .put("started_at", recording.startedAt)
            .put("duration_sec", recording.durationSec)
            .put("finalized", recording.finalized)
            .put("uploaded_seqs", JSONArray(recording.uploadedSeqs.sorted()))
            .put("job_id", recording.jobId ?: 0L)
            .put("uploaded_at", recording.uploadedAt ?: 0L)
            .put("server_status", recording.serverStatus ?: "")
            .put("last_error", recording.lastError ?: "")
            // Trabajo de transcripción, separado del job_id del audio.
            .put("transcript_job_id", recording.transcriptJobId ?: 0L)
            // El texto de la transcripción no va aquí, sino en transcript.txt.
        // Escribir al lado y renombrar: un fallo a mitad de la escritura no deja un meta a medias.
        val tmp = File(metaFile(recording.uploadId).parentFile, "meta.json.tmp")
        tmp.writeText(json.toString())
        tmp.renameTo(metaFile(recording.uploadId))
    }

    /**
     * Texto de la transcripción guardado junto a la grabación, o null si no existe o no se puede
     * leer. No va en el meta: se guarda en un transcript.txt aparte.
     */
    fun transcript(uploadId: String): String? {
        val f = transcriptFile(uploadId)
        if (!f.exists()) return null
        return try { f.readText() } catch (_: Throwable) { null }
    }
    fun saveTranscript(uploadId: String, text: String, jobId: Long): Unit? {
        synchronized(LOCK) {
            // Se escribe al lado y se renombra, como el meta.
            val f = transcriptFile(uploadId)
            val tmp = File(f.parentFile, "transcript.txt.tmp")
            tmp.writeText(text)
            tmp.renameTo(f)
            // The transcript is written even when no meta exists, and in that case the method
            // returns null.
            return read(uploadId)?.let { write(it.copy(transcriptJobId = jobId)) }
        }
    }
    fun transcriptFile(uploadId: String): File = File(dir(uploadId), "transcript.txt")

    private fun newUploadId(): String {
        // 12 bytes aleatorios en hexadecimal (24 caracteres) con el prefijo "and-".
        val bytes = ByteArray(12)
        SecureRandom().nextBytes(bytes)
        val hex = bytes.joinToString(separator = "") { "%02x".format(it) }
        return "and-$hex"
    }

    /**
     * LOCK lives in the companion object, so every RecordingStore instance in the process shares
     * it. Two stores over the same folder still serialize their reads and writes.
     */
    companion object {
        private const val TAG = "RecordingStore"

        /** Retención del audio: 14 días desde que la subida completa. Pasado el plazo, [sweepExpiredAudio] borra el audio.aac. */
        const val AUDIO_RETENTION_SEC = 14L * 24 * 3600
        /** 256 KiB. */
        const val CHUNK_BYTES = 256 * 1024
        /** Un solo lock para todas las lecturas y escrituras del almacén. */
        private val LOCK = Any()
    }
}
