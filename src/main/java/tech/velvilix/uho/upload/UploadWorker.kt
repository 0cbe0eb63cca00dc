/*
 * Runs as a background job that sends locally stored recordings to the server in fixed-size
 * chunks, saving each accepted chunk number so a later run skips it. doWork first clears expired
 * audio, then returns success without uploading when no device token is stored. Otherwise it
 * passes each pending recording to upload, which turns API exceptions into a private Outcome. A
 * NEEDS_LOGIN outcome ends the run at once, as a retry after a successful silent re-authentication
 * or as a success if that fails. RETRY outcomes are only collected, so every recording gets its
 * turn before the job asks to be retried, and conflicts go through resync.
 */
package tech.velvilix.uho.upload

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.openid.appauth.AuthorizationService
import org.json.JSONObject
import java.io.IOException
import java.io.RandomAccessFile
import tech.velvilix.uho.auth.AuthManager
import tech.velvilix.uho.auth.TokenStore
import tech.velvilix.uho.diag.ErrorReporter
import tech.velvilix.uho.net.UhoApi
import tech.velvilix.uho.record.Recording
import tech.velvilix.uho.record.RecordingStore

/**
 * Uploads pending recordings to the UHO API chunk by chunk.
 *
 * Uploaded chunk numbers are stored per recording, so an interrupted upload
 * resumes with the chunks that are still missing. A rejected device token
 * triggers a silent re-authentication; without any sign-in the recordings
 * are held on the phone.
 */
class UploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = RecordingStore(applicationContext)
        store.sweepExpiredAudio()
        val tokens = TokenStore(applicationContext)
        tokens.deviceToken ?: run {
            Log.i(TAG, "not logged in — holding recordings until sign-in")
            return@withContext Result.success()
        }
        // The lambda builds a new TokenStore each time it is invoked, instead of capturing the
        // token value checked just above.
        val api = UhoApi { TokenStore(applicationContext).deviceToken }

        // A transient failure is only noted, so one bad recording does not stop the others from
        // uploading in this run.
        var anyTransient = false
        for (rec in store.pending()) {
            when (upload(store, api, rec)) {
                Outcome.DONE -> Unit
                Outcome.RETRY -> anyTransient = true
                Outcome.NEEDS_LOGIN -> {
                    // After a successful re-authentication the run still stops, and recordings not
                    // yet reached wait for the retried job.
                    if (!reauthenticate()) {
                        Log.w(TAG, "re-auth failed; recordings stay on the phone")
                        return@withContext Result.success()
                    }
                    return@withContext Result.retry()
                }
            }
        }
        // Transient failures are retried later; progress is persisted chunk by chunk.
        if (anyTransient) Result.retry() else Result.success()
    }

    private fun upload(
        store: RecordingStore,
        api: UhoApi,
        rec: Recording,
    ): Outcome {
        val file = store.audioFile(rec.uploadId)
        // A missing file is reported, and its record is deleted and counted as DONE, so it cannot
        // keep the job in a retry loop.
        if (!file.exists()) {
            Log.w(TAG, "audio missing for ${rec.uploadId}; dropping it")
            ErrorReporter.report(
                applicationContext,
                "upload",
                "аудио пропало до выгрузки, запись потеряна: ${rec.title}",
            )
            store.delete(rec.uploadId)
            return Outcome.DONE
        }
        return try {
            val size = file.length()
            // Example with a chunk size of 1000 and a 2500-byte file: a finalized recording gives
            // 3 chunks, the last holding 500 bytes. An unfinalized one gives 2 chunks, and the
            // trailing 500 bytes wait for a later run.
            val chunkSize = RecordingStore.CHUNK_BYTES.toLong()
            // Only whole chunks go up until the recording is finalized.
            val totalChunks =
                if (rec.finalized) {
                    ((size + chunkSize - 1) / chunkSize).toInt()
                } else {
                    (size / chunkSize).toInt()
                }

            // The set is rebuilt and stored after every chunk, so an interruption loses at most
            // the chunk that was being sent.
            var uploaded = rec.uploadedSeqs
            RandomAccessFile(file, "r").use { raf ->
                for (seq in 0 until totalChunks) {
                    if (seq in uploaded) continue
                    val offset = seq.toLong() * chunkSize
                    val len = minOf(chunkSize, size - offset).toInt()
                    if (len <= 0) continue
                    val buf = ByteArray(len)
                    raf.seek(offset)
                    raf.readFully(buf)
                    // The sequence number is recorded only after uploadChunk returns without
                    // throwing, so a failed chunk stays missing and is sent again later.
                    api.uploadChunk(rec.uploadId, seq, buf)
                    uploaded = uploaded + seq
                    store.update(rec.uploadId) { it.copy(uploadedSeqs = uploaded) }
                }
            }

            if (rec.finalized) {
                // An empty finalized file yields 0 chunks, and it is dropped without ever calling
                // complete.
                if (size == 0L) {
                    Log.w(TAG, "empty recording ${rec.uploadId}; dropping it")
                    store.delete(rec.uploadId)
                    return Outcome.DONE
                }
                // complete receives the chunk count computed above, which includes the final
                // partial chunk.
                val jobId =
                    api.complete(
                        rec.uploadId,
                        meta = buildMeta(rec),
                        filename = "meeting.aac",
                        totalChunks = totalChunks,
                    )
                store.update(rec.uploadId) {
                    it.copy(
                        serverStatus = "queued",
                        jobId = jobId,
                        uploadedAt = System.currentTimeMillis() / 1000,
                        lastError = null,
                    )
                }
                Log.i(TAG, "uploaded ${rec.uploadId} → job $jobId")
                // Refresh job statuses now that the recording is queued.
                UploadScheduler.refreshStatuses(applicationContext)
            }
            Outcome.DONE
        } catch (e: UhoApi.Unauthorized) {
            // Nothing is written to the store here; doWork decides between re-authenticating and
            // holding the recordings.
            Outcome.NEEDS_LOGIN
        } catch (e: UhoApi.Conflict) {
            // Our local progress disagrees with the server — resync.
            Log.w(TAG, "conflict on ${rec.uploadId}: ${e.message}")
            resync(store, api, rec)
        } catch (e: UhoApi.Rejected) {
            Log.w(TAG, "server rejected ${rec.uploadId}: ${e.message}")
            // Stop retrying this recording and report it.
            store.update(rec.uploadId) {
                // The recording is marked failed and returns DONE, so it does not make doWork ask
                // for a retry.
                it.copy(serverStatus = "failed", lastError = e.message)
            }
            ErrorReporter.report(
                applicationContext,
                "upload",
                "сервер отказал в выгрузке «${rec.title}»: ${e.message}",
            )
            Outcome.DONE
        } catch (e: IOException) {
            Log.w(TAG, "upload of ${rec.uploadId} deferred: ${e.message}")
            // The error text is kept on the record, and the chunks already sent stay recorded for
            // the next attempt.
            store.update(rec.uploadId) { it.copy(lastError = e.message) }
            Outcome.RETRY
        }
    }

    /**
     * Asks the server for the upload's state: a finished upload is stored as queued with the
     * server's job id, and otherwise local progress is replaced by the server's chunk list.
     */
    private fun resync(
        store: RecordingStore,
        api: UhoApi,
        rec: Recording,
    ): Outcome =
        try {
            val status = api.uploadStatus(rec.uploadId)
            if (status.completed) {
                store.update(rec.uploadId) {
                    it.copy(
                        serverStatus = "queued",
                        jobId = status.jobId,
                        uploadedAt = System.currentTimeMillis() / 1000,
                        lastError = null,
                    )
                }
                Log.i(TAG, "${rec.uploadId} was already complete → job ${status.jobId}")
                // Refresh job statuses as on the success path.
                UploadScheduler.refreshStatuses(applicationContext)
                Outcome.DONE
            } else {
                // Replacing the set, rather than merging it, makes the next run re-send exactly
                // the chunks the server lacks.
                store.update(rec.uploadId) { it.copy(uploadedSeqs = status.seqs) }
                Outcome.RETRY
            }
        } catch (e: Throwable) {
            // Every throwable, including an authorization failure, becomes RETRY here rather than
            // NEEDS_LOGIN.
            Log.w(TAG, "resync failed for ${rec.uploadId}", e)
            Outcome.RETRY
        }

    /**
     * Combines recording fields with fixed source and capture values for the complete call.
     */
    private fun buildMeta(rec: Recording): JSONObject =
        JSONObject()
            .put("meeting_id", rec.uploadId)
            .put("source", "dictaphone")
            .put("title", rec.title)
            .put("started_at", rec.startedAt)
            .put("duration_sec", rec.durationSec)
            .put("capture", "android-app")

    /**
     * Re-authenticates silently in the background; the AuthorizationService
     * is always disposed afterwards.
     */
    private suspend fun reauthenticate(): Boolean {
        val svc = AuthorizationService(applicationContext)
        return try {
            AuthManager(applicationContext).reauthenticateSilently(svc)
        } finally {
            svc.dispose()
        }
    }

    /**
     * DONE covers success and handled losses alike; only RETRY and NEEDS_LOGIN change what doWork
     * returns.
     */
    private enum class Outcome { DONE, RETRY, NEEDS_LOGIN }

    companion object {
        private const val TAG = "UploadWorker"
    }

}
