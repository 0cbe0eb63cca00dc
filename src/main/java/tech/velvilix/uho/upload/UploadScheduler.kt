package tech.velvilix.uho.upload

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/**
 * Schedules uploads and status polls as unique WorkManager work that waits
 * for a network connection and backs off on retry.
 */
object UploadScheduler {

    private const val UPLOAD_WORK = "uho-upload"
    /**
     * Separate unique names keep an upload and a status poll from replacing each other.
     */
    private const val STATUS_WORK = "uho-status"

    /**
     * Enqueues the upload work. An `expedited` run replaces an already queued
     * one, so it starts at once; otherwise the queued run is kept.
     */
    fun enqueue(context: Context, expedited: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            UPLOAD_WORK,
            // KEEP leaves an already queued run in place; REPLACE swaps it for this one.
            if (expedited) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Enqueues a status poll, replacing any queued one.
     */
    fun refreshStatuses(context: Context) {
        val request = OneTimeWorkRequestBuilder<StatusWorker>()
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            STATUS_WORK,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
