/*
 * Uploads the queued error-log lines from ErrorReporter's file to the server as WorkManager jobs.
 * ErrorReporter.report calls enqueue, which schedules a job that runs only with a network
 * connection. doWork takes a snapshot from pending(), posts each line in order and stops at the
 * first IOException. It then drops only the handled prefix and asks for a retry if any lines are
 * left.
 */
package tech.velvilix.uho.diag

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tech.velvilix.uho.auth.TokenStore
import tech.velvilix.uho.net.UhoApi

/**
 * Доставляет накопленные отчёты с устройства (см. [ErrorReporter]) на сервер.
 * Запускается только при наличии сети, при ошибке повторяется с экспоненциальной паузой.
 */
class LogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val pending = ErrorReporter.pending(applicationContext)
        if (pending.isEmpty()) return@withContext Result.success()

        val api = UhoApi { TokenStore(applicationContext).deviceToken }
        var delivered = 0
        for (line in pending) {
            // Нечитаемые записи не отправляются, но считаются обработанными.
            val payload = runCatching { JSONObject(line) }.getOrNull()
            if (payload != null) {
                try {
                    api.reportError(payload)
                } catch (e: IOException) {
                    Log.w(TAG, "report upload failed: ${e.message}")
                    break // остальное — при повторе
                }
            }
            // This runs for both uploaded and unparseable lines, so delivered is always the length
            // of the handled prefix of pending.
            delivered++
        }
        // For example, with 5 pending lines and an IOException on the second, delivered is 1: only
        // the first line is removed and the job retries. drop removes one equal line per entry, so
        // lines appended after the snapshot stay queued.
        ErrorReporter.drop(applicationContext, pending.take(delivered))
        if (delivered < pending.size) Result.retry() else Result.success()
    }

    companion object {
        private const val TAG = "LogWorker"
        private const val WORK = "uho-logs"

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(LogWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .build()
            // All requests share the name WORK, so each report() chains a job after any unfinished
            // one instead of running in parallel. Retries back off exponentially from 60 seconds.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}
