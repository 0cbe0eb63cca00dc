/*
 * Covers recording uploads through UploadScheduler's two unique works. "uho-upload" sends the
 * audio to the Ingest stub in numbered chunks and completes the upload into a job id. "uho-status"
 * polls that job and sweeps old audio. The store holds the state both works read and write:
 * uploaded chunk numbers, job id, server status, last error, rejection flag and transcript. The
 * cases are chunking while recording, resuming, resyncing after a conflict, rejection, lost audio,
 * a job the server forgot, and the retention sweep.
 */
package tech.velvilix.uho

import android.app.NotificationManager
import android.app.Notification
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tech.velvilix.uho.diag.ErrorReporter
import tech.velvilix.uho.record.RecordingStore
import tech.velvilix.uho.stubs.Ingest
import tech.velvilix.uho.upload.UploadScheduler

class UploadTest : AppTest() {
    /**
     * With 262,144-byte chunks, as the conflict test seeds, 2 × 262,144 = 524,288 bytes, which
     * leaves a 75,712-byte tail as chunk 2.
     */
    private val audio = adts(3000) // 600,000 bytes: two whole chunks and a tail

    /**
     * The texts of every notification posted so far, used to find the transcript-ready and
     * lost-job messages.
     */
    private fun notices() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TEXT) }

    @Test
    fun uploadsWholeChunksWhileRecordingThenTheTailAndGetsTheTranscript() {
        signIn()
        // Not finalized means the recording may still grow, so only whole chunks 0 and 1 go up;
        // nothing is completed and jobId stays null.
        val r = recording("Планёрка", audio, finalized = false)
        UploadScheduler.enqueue(context)
        run("uho-upload")
        assertEquals(setOf(0, 1), Ingest.chunks[r.uploadId]!!.keys)
        assertNull(store.get(r.uploadId)!!.jobId)

        // Finalizing lets the next run send the tail and complete the upload, which yields job 1.
        store.update(r.uploadId) { it.copy(finalized = true) }
        UploadScheduler.enqueue(context, expedited = true)
        run("uho-upload")
        val parts = Ingest.chunks[r.uploadId]!!
        // Joining chunks 0, 1 and 2 in order must give back the original bytes exactly.
        assertArrayEquals(audio, (0..2).fold(ByteArray(0)) { all, i -> all + parts[i]!! })
        assertEquals(1L, store.get(r.uploadId)!!.jobId)

        repeat(3) { run("uho-status") } // queued, transcribing, done
        val done = store.get(r.uploadId)!!
        assertEquals("done", done.serverStatus)
        assertEquals("«Планёрка»: 3000 кадров AAC, 192.0 с звука, 600000 байт", store.transcript(r.uploadId))
        assertTrue("Расшифровка готова" in notices())
    }

    @Test
    fun interruptedUploadResumesWithTheMissingChunksOnly() {
        signIn()
        val r = recording("Обрыв", audio)
        // Only chunk 2 fails, so chunks 0 and 1 are recorded as uploaded and the error is kept as
        // "unavailable".
        Ingest.fail = { it.path.endsWith("/chunks/2") }
        UploadScheduler.enqueue(context)
        run("uho-upload")
        assertEquals(setOf(0, 1), store.get(r.uploadId)!!.uploadedSeqs)
        assertEquals("unavailable", store.get(r.uploadId)!!.lastError)

        Ingest.fail = { false }
        // Clearing the log makes the assertion below see only the resumed run's requests: the
        // missing chunk, then complete.
        Ingest.log.clear()
        UploadScheduler.enqueue(context, expedited = true)
        run("uho-upload")
        assertEquals(listOf("PUT /v1/uploads/${r.uploadId}/chunks/2", "POST /v1/uploads/${r.uploadId}/complete"), Ingest.log)
        assertEquals(1L, store.get(r.uploadId)!!.jobId)
    }

    @Test
    fun conflictResyncsTheServersChunkList() {
        signIn()
        val r = recording("Рассинхрон", audio)
        // The client believes all three chunks are uploaded while the server holds only chunk 0.
        // The first run must adopt the server's list, {0}, and a second run can then finish the
        // upload.
        Ingest.chunks[r.uploadId] = hashMapOf(0 to audio.copyOf(262_144))
        store.update(r.uploadId) { it.copy(uploadedSeqs = setOf(0, 1, 2)) }
        UploadScheduler.enqueue(context)
        run("uho-upload")
        assertEquals(setOf(0), store.get(r.uploadId)!!.uploadedSeqs)
        UploadScheduler.enqueue(context, expedited = true)
        run("uho-upload")
        assertEquals(1L, store.get(r.uploadId)!!.jobId)
    }

    @Test
    fun rejectedUploadIsMarkedFailedAndReported() {
        signIn()
        // 1000 bytes of value 1 are not ADTS, so the upload is refused for good: it is flagged,
        // the server's reason is kept, an error is reported and it leaves the pending list.
        val r = recording("Шум", ByteArray(1000) { 1 })
        UploadScheduler.enqueue(context)
        run("uho-upload")
        val failed = store.get(r.uploadId)!!
        assertTrue(failed.uploadRejected)
        assertEquals("не аудио AAC (ADTS)", failed.lastError)
        assertTrue(ErrorReporter.pending(context).single().contains("сервер отказал в выгрузке «Шум»"))
        assertTrue(store.pending().isEmpty())
    }

    @Test
    fun recordingWhoseAudioIsGoneIsDroppedAndReported() {
        signIn()
        val r = recording("Пропажа", audio)
        // Deleting the audio before upload makes the run drop the record entirely and report it.
        store.audioFile(r.uploadId).delete()
        UploadScheduler.enqueue(context)
        run("uho-upload")
        assertNull(store.get(r.uploadId))
        assertTrue(ErrorReporter.pending(context).single().contains("аудио пропало до выгрузки"))
    }

    @Test
    fun aJobTheServerForgotBecomesFailed() {
        signIn()
        val r = recording("Забытая", audio)
        // Job 42 was never created on the stub server, so polling it marks the recording failed
        // without counting as an upload rejection.
        store.update(r.uploadId) { it.copy(jobId = 42, serverStatus = "queued") }
        UploadScheduler.refreshStatuses(context)
        run("uho-status")
        val lost = store.get(r.uploadId)!!
        assertEquals("failed", lost.serverStatus)
        assertFalse(lost.uploadRejected)
        assertTrue("Задача потерялась на сервере" in notices())
    }

    @Test
    fun audioOlderThanFourteenDaysIsSweptButMetaAndTextStay() {
        // No signIn here. The first recording was uploaded a minute past the retention limit, the
        // second an hour ago, and the third never; only the first loses its audio.
        val now = System.currentTimeMillis() / 1000
        val old = recording("Старая", audio)
        store.update(old.uploadId) { it.copy(jobId = 7, serverStatus = "done", uploadedAt = now - RecordingStore.AUDIO_RETENTION_SEC - 60) }
        store.saveTranscript(old.uploadId, "текст", 7)
        val fresh = recording("Свежая", audio)
        store.update(fresh.uploadId) { it.copy(jobId = 8, uploadedAt = now - 3600) }
        val unsent = recording("Невыгруженная", audio)

        UploadScheduler.refreshStatuses(context)
        run("uho-status")
        assertFalse(store.audioFile(old.uploadId).exists())
        assertEquals("текст", store.transcript(old.uploadId))
        assertTrue(store.audioFile(fresh.uploadId).exists())
        assertTrue(store.audioFile(unsent.uploadId).exists())
    }
}
