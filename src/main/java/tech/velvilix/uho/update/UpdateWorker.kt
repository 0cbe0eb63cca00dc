/*
 * Runs Updater.check from WorkManager. `schedule` sets up a recurring check and `checkNow` a
 * one-off one, and both wait for network.
 */
package tech.velvilix.uho.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Проверяет канал обновлений через [Updater]: периодически и при запуске приложения. */
class UpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        Updater.check(applicationContext)
        // Success is returned whatever the check found, so WorkManager never retries or backs off
        // this work.
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "uho-update"
        private const val NOW = "uho-update-now"

        /**
         * One constraint object is shared by both requests: run only while a network is connected.
         */
        private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<UpdateWorker>(6, TimeUnit.HOURS).setConstraints(online).build()
            // KEEP leaves an existing periodic check and its timing as they are, so calling this
            // on every launch does not reset the 6-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun checkNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<UpdateWorker>().setConstraints(online).build()
            // REPLACE cancels a one-off check that is still pending and queues this one instead.
            WorkManager.getInstance(context).enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
