package tech.velvilix.uho.upload

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tech.velvilix.uho.R
import tech.velvilix.uho.auth.TokenStore
import tech.velvilix.uho.net.UhoApi
import tech.velvilix.uho.record.RecordingStore

/**
 * Polls the server for the status of uploaded recordings, stores status
 * changes and transcripts locally and notifies about finished or failed jobs.
 * A job the server no longer knows is marked failed.
 */
class StatusWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = RecordingStore(applicationContext)
        store.sweepExpiredAudio()
        // The audio sweep runs before the account check, so expired audio is removed even on a
        // device without a token.
        if (TokenStore(applicationContext).deviceToken == null) return@withContext Result.success() // no account yet
        // The lambda reads the stored token each time it is invoked, not once here.
        val api = UhoApi { TokenStore(applicationContext).deviceToken }

        // Only recordings with a job that is not yet terminal are polled, plus
        // finished jobs whose transcript is still stale, so the text gets fetched.
        val pending = store.list().filter {
            // `&&` binds tighter than `||`: a job must exist, and then be either not terminal or
            // done with a stale transcript.
            it.jobId != null && (it.serverStatus !in TERMINAL || it.serverStatus == "done" && it.transcriptIsStale)
        }
        if (pending.isEmpty()) return@withContext Result.success()

        var sawStillPending = false
        for (rec in pending) {
            val jobId = rec.jobId ?: continue
            try {
                val status = api.jobStatus(jobId)
                // Compared against the snapshot taken before the loop, so a status is saved and
                // notified only once per change.
                val changed = status.status != rec.serverStatus
                if (changed) {
                    store.update(rec.uploadId) {
                        it.copy(serverStatus = status.status, lastError = status.error)
                    }
                    // Notified with the save, before the transcript fetch, which may throw.
                    when (status.status) {
                        "done" -> notify(rec.uploadId.hashCode(), rec.title, "Расшифровка готова")
                        "failed" -> notify(
                            rec.uploadId.hashCode(), rec.title,
                            "Не удалось расшифровать: ${status.error ?: "неизвестная ошибка"}",
                        )
                    }
                }
                // A finished job gets its transcript text fetched; if the text
                // is not available yet, the run is retried later.
                val becameDone = status.status == "done" && rec.transcriptIsStale
                // Also true for a job that was already done on an earlier run if its transcript is
                // still stale.
                if (becameDone) {
                    val text = api.transcript(jobId)
                    if (text != null) {
                        store.saveTranscript(rec.uploadId, text, jobId)
                    } else {
                        sawStillPending = true
                    }
                }
                if (status.status !in TERMINAL) {
                    sawStillPending = true
                }
            } catch (e: UhoApi.Unauthorized) {
                // Ends the run without retry; the jobs after this one are not polled.
                return@withContext Result.success() // the device token is no longer accepted
            } catch (e: UhoApi.NotFound) {
                // The server does not know this job: it is marked failed
                // locally so it is not polled again.
                Log.w(TAG, "job $jobId unknown to the server — marking failed")
                store.update(rec.uploadId) {
                    it.copy(
                        serverStatus = "failed",
                        lastError = "сервер не знает эту задачу — её больше нет в его базе",
                    )
                }
                if (rec.serverStatus != "failed") {
                    notify(rec.uploadId.hashCode(), rec.title, "Задача потерялась на сервере")
                }
            } catch (e: IOException) {
                // Only *this* job is unreachable; the others may answer.
                Log.w(TAG, "status check failed for job $jobId: ${e.message}")
                // Forces a retry of the whole run; jobs that reached a terminal state are filtered
                // out then.
                sawStillPending = true
            }
        }

        // Retry while any job is still pending or could not be checked.
        if (sawStillPending) Result.retry() else Result.success()
    }

    private fun notify(id: Int, title: String?, text: String) {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // Creating an existing channel again does not fail, so this runs before every
        // notification.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, applicationContext.getString(R.string.channel_uploads), NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_mic)
            .setAutoCancel(true)
            .build()
        // The id comes from the upload, so a later notice for the same recording replaces the
        // earlier one.
        nm.notify(id, notification)
    }

    companion object {
        private const val TAG = "StatusWorker"
        private const val CHANNEL_ID = "uploads"
        private val TERMINAL = setOf("done", "failed")
    }
}
